/*
 * Encodes single SMPP PDUs with the gateway's message classes and parses them back through
 * SmppMessageFactory.parse, checking bind fields, round-tripped text and the rejection of
 * truncated bodies. The deliver helper builds a deliver with a given data coding, and cut shortens
 * a PDU while rewriting its length field to match.
 */
package cn.com.talrolor.sms.channel.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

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
		// 0x00000002 is the SMPP 3.4 bind_transmitter id, so the cast only holds if the factory
		// maps that id to SmppBindTransmitter.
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
		// Encoding once and then changing the text checks that a second encode uses the new text
		// and its length, not the result of the first encode.
		SmppDeliverMessage deliver = deliver(8, "验证码 1234");
		deliver.encode();
		deliver.setMsgContent("验证码 5678");
		assertEquals("验证码 5678", ((SmppDeliverMessage) SmppMessageFactory.parse(deliver.encode())).getMsgContent());
	}

	@Test
	public void aDeliverInCodingOneReadsBackItsText() throws Exception {
		assertEquals("Code 1234 @home_", ((SmppDeliverMessage) SmppMessageFactory.parse(deliver(1, "Code 1234 @home_").encode())).getMsgContent());
	}

	@Test
	public void aSubmitSetByTextCarriesItsLatestText() throws Exception {
		SubmitMessage submit = new SubmitMessage();
		submit.setDataCoding((byte) 8);
		submit.setMsgContent("验证码 1234");
		submit.encode();
		submit.setMsgContent("验证码 5678");
		assertEquals("验证码 5678", ((SubmitMessage) SmppMessageFactory.parse(submit.encode())).getMsgContent());
	}

	/**
	 * The PDU cut after that many body bytes, with its length field set to match.
	 */
	private static byte[] cut(byte[] pdu, int bodyBytes) {
		// Keeps the header plus bodyBytes bytes, then writes the new total into the command_length
		// field at offset 0.
		byte[] cut = Arrays.copyOf(pdu, SmppBaseMessage.HEADER_LENGTH + bodyBytes);
		SmppCodec.intToBytes(cut.length, cut, 0);
		return cut;
	}

	@Test(expected = SmppTerminatingZeroException.class)
	public void aCutDeliverFailsToParse() throws Exception {
		SmppDeliverMessage deliver = deliver(8, "验证码 1234");
		deliver.setSourceAddr("13900000001");
		// Five body bytes end inside the early C-string fields, before the terminating zero of the
		// source address set above.
		SmppMessageFactory.parse(cut(deliver.encode(), 5));
	}

	@Test(expected = SmppException.class)
	public void aSubmitCutInItsTextFailsToParse() throws Exception {
		SubmitMessage submit = new SubmitMessage();
		submit.setMsgContentBytes("Code 1234".getBytes());
		byte[] pdu = submit.encode();
		// Drops the last four bytes, which fall inside the short message, so the bytes left are
		// fewer than its stated length.
		SmppMessageFactory.parse(cut(pdu, pdu.length - SmppBaseMessage.HEADER_LENGTH - 4));
	}

	@Test
	public void aDeliverWithAnOptionalParameterKeepsItOutOfTheText() throws Exception {
		byte[] pdu = deliver(8, "验证码").encode();
		// SMPP optional parameter after the short message: tag 0x001E, length 2, value '1' and its
		// terminating zero.
		byte[] tlv = {0x00, 0x1E, 0x00, 0x02, '1', 0x00};
		byte[] withTlv = Arrays.copyOf(pdu, pdu.length + tlv.length);
		System.arraycopy(tlv, 0, withTlv, pdu.length, tlv.length);
		SmppCodec.intToBytes(withTlv.length, withTlv, 0);
		assertEquals("验证码", ((SmppDeliverMessage) SmppMessageFactory.parse(withTlv)).getMsgContent());
	}
}
