package cn.com.talrolor.sms.channel.smpp;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Encoding and parsing of single SMPP PDUs.
 */
public class SmppPduTest {

	@Test
	public void aBindPrintsNoPassword() {
		assertFalse(new SmppBindTransmitter("sp1", "secret").toString().contains("secret"));
	}
}
