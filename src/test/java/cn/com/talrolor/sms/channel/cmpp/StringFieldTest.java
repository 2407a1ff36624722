/*
 * Checks how StringField turns text into fixed-width bytes and back, with the second constructor
 * argument choosing the encoding, such as "4" for hex or a charset name. It also checks that a
 * CMPP 3.0 submit carries ASCII content whole.
 */
package cn.com.talrolor.sms.channel.cmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringFieldTest {

	@Test
	public void binaryContentGivenAsHexFillsItsField() {
		// CmppSubmitRequestV3 sizes a msgFmt 4 field as half the hex text.
		StringField field = new StringField(3, "4");
		field.setText("01AB7F");
		assertArrayEquals(new byte[] {0x01, (byte) 0xAB, 0x7F}, field.toBytes());
	}

	@Test
	public void asciiSubmitContentKeepsEveryCharacter() {
		byte[] pdu = new CmppSubmitRequestV3(0, 1, 1, 1, 0, "", 0, "", 0, 0, 0, 0, "", "", "", "", "", "10690", 1,
				"13800000001", 0, 0, "abcd", "", 1).toBytes();
		// Msg_Length, Msg_Content, then the 20-byte reserve
		assertArrayEquals(new byte[] {4, 'a', 'b', 'c', 'd'}, Arrays.copyOfRange(pdu, pdu.length - 25, pdu.length - 20));
	}

	@Test
	public void textIsPaddedWithZerosToItsWidth() {
		StringField field = new StringField(4);
		field.setText("ab");
		assertArrayEquals(new byte[] {'a', 'b', 0, 0}, field.toBytes());
	}

	@Test
	public void longMessageTextPastItsWidthIsCut() throws Exception {
		StringField field = new StringField(10, "-20");
		field.setText("abc");
		byte[] bytes = field.toBytes();
		// Width 10 with this setting holds two UTF-16 characters in bytes 6 to 9, so the third
		// character is cut off.
		assertArrayEquals("ab".getBytes("UnicodeBigUnmarked"), Arrays.copyOfRange(bytes, 6, 10));
	}

	@Test
	public void decodeReadsItsOwnBytesInItsCharset() {
		StringField field = new StringField(4, "UnicodeBigUnmarked");
		// Only the first 4 of the 6 bytes are read, giving two UTF-16BE characters, so the
		// trailing 'x' and 'y' are not decoded.
		field.decode(new byte[] {0x4E, 0x2D, 0x65, (byte) 0x87, 'x', 'y'}, 4);
		assertEquals("中文", field.getText());
	}
}
