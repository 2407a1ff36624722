package cn.com.talrolor.sms.channel.smpp;

import static org.junit.Assert.assertEquals;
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

	@Test
	public void aStandardTransmitterBindParsesAsABind() throws Exception {
		SmppBindTransmitter bind = new SmppBindTransmitter("sp1", "secret");
		bind.setCommandId(0x00000002);
		assertEquals("sp1", ((SmppBindTransmitter) SmppMessageFactory.parse(bind.encode())).getSystemId());
	}

	private static SmppDeliverMessage deliver(int dataCoding, String text) {
		SmppDeliverMessage deliver = new SmppDeliverMessage();
		deliver.setDataCoding((byte) dataCoding);
		deliver.setMsgContent(text);
		return deliver;
	}

	@Test
	public void aDeliverSetByTextCarriesItsLengthAndItsLatestText() throws Exception {
		SmppDeliverMessage deliver = deliver(8, "验证码 1234");
		deliver.encode();
		deliver.setMsgContent("验证码 5678");
		assertEquals("验证码 5678", ((SmppDeliverMessage) SmppMessageFactory.parse(deliver.encode())).getMsgContent());
	}

	@Test
	public void aDeliverInCodingOneReadsBackItsText() throws Exception {
		assertEquals("Code 1234 @home_", ((SmppDeliverMessage) SmppMessageFactory.parse(deliver(1, "Code 1234 @home_").encode())).getMsgContent());
	}
}
