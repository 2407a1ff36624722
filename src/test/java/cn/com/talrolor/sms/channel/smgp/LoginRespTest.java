/*
 * Builds a 33-byte SMGP login response: a 12-byte header, a 4-byte status, a 16-byte authenticator
 * of bytes 0xE0 to 0xEF, and version 0x30. It checks that LoginResp consumes all 33 bytes and that
 * reading the authenticator back as ISO-8859-1 gives the same bytes unchanged.
 */
package cn.com.talrolor.sms.channel.smgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LoginRespTest {

	@Test
	public void binaryAuthenticatorKeepsItsSixteenBytes() {
		byte[] auth = new byte[16];
		for (int i = 0; i < auth.length; i++) {
			auth[i] = (byte) (0xE0 + i);
		}
		byte[] frame = ByteBuffer.allocate(33).putInt(33).putInt(CmdConstants.CMD_LOGIN_RESP).putInt(1)
				.putInt(0).put(auth).put((byte) 0x30).array();
		LoginResp resp = new LoginResp();
		assertEquals(33, resp.decode(frame, frame.length));
		assertArrayEquals(auth, resp.getAuthenticatorServer().getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(0x30, resp.getServerVersion());
	}
}
