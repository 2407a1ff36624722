/*
 * Builds a deliver response with command id 5 plus the top bit, the given sequence, an 8-byte
 * message id and a four-byte result, so it encodes to 12 + 12 = 24 bytes.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class CmppDeliverRespWide extends CmppMessage {
	public CmppDeliverRespWide(long seq, byte[] msgId, int result) {
		body = new CmppBody();
		header = new CmppHeader();
		// deliver response command id
		header.setCommandId(-2147483643);
		header.setSequenceId(seq);
		BinaryContent msgIdField = new BinaryContent(8);
		msgIdField.setContent(msgId);
		body.addPart(msgIdField);
		NumericField resultField = new NumericField(4);
		resultField.setValue(result);
		body.addPart(resultField);
	}

	@Override
	public int decode(byte[] buff, int sz) {
		return 0;
	}
}
