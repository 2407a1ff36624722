package cn.com.talrolor.sms.channel.smpp;

/**
 * An SMPP message as the connection sends it.
 */
public interface SmppPdu {

	byte[] encode();

	int getSequenceNumber();

	void setSequenceNumber(int sequenceNumber);

	byte[] getSequenceBytes();

	void setSequenceBytes(byte[] sequenceBytes);
}
