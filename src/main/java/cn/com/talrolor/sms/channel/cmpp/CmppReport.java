/*
 * Parses a status report into six fields: an 8-byte id, a 7-byte status, two 10-byte times, a
 * 21-byte terminal id and a 4-byte sequence. The widths sum to 60, the fixed length used both for
 * the input size check and by the inherited encoder. The getters read parts by position, so they
 * need a prior decode, and each decode appends new parts.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class CmppReport extends CmppBody {
	/**
	 * Ends the terminal id; it is 0 unless a caller assigns it before decode.
	 */
	public byte terminator;
	public CmppReport() {
		
	}
	public byte[] getMsgId() {
		return ((BinaryContent) getPart(0)).getContent();
	}
	
	public String getStat() {
		return ((StringField) getPart(1)).getText();
	}
	
	public String getSubmitTime() {
		return ((StringField) getPart(2)).getText();
	}
	
	public String getDoneTime() {
		return ((StringField) getPart(3)).getText();
	}
	
	public String getDestTerminalId() {
		return ((StringField) getPart(4)).getText();
	}
	
	public String getSmscSequence() {
		return ((StringField) getPart(5)).getText();
	}
	
	@Override
	public int decode(byte[] buff, int sz) {
		byte[] tmpBuff = new byte[sz];
		int pos = 0;
		// Input shorter than 60 bytes returns -1; otherwise the result is the offset after the
		// last field, which is 60 when every field advances by its declared width.
		if (sz < getLength()) {
			return -1;
		}
		BinaryContent msgId = new BinaryContent(8);
		StringField stat = new StringField(7);
		StringField submitTime = new StringField(10);
		StringField doneTime = new StringField(10);
		StringField destTerminalId = new StringField(21);
		StringField smscSequence = new StringField(4);
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		msgId.decode(tmpBuff, msgId.getLength());
		pos += msgId.getLength();
		addPart(msgId);
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		stat.decode(tmpBuff, stat.getLength());
		pos += stat.getLength();
		addPart(stat);
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		submitTime.decode(tmpBuff, submitTime.getLength());
		pos += submitTime.getLength();
		addPart(submitTime);
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		doneTime.decode(tmpBuff, doneTime.getLength());
		pos += doneTime.getLength();
		addPart(doneTime);
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		byte[] destTerminalId_old = new byte[21];
		int destTerminalId_l = 0;
		// destTerminalId_l ends as the count of bytes before the first terminator within the
		// 21-byte field; for example, 13 digits and then a terminator give 13.
		for (int i = 0; i < 21; i++) {
			if (tmpBuff[i] == terminator) {
				break;
			}
			destTerminalId_old[i] = tmpBuff[i];
			destTerminalId_l = i + 1;
		}
		byte[] destination_address = new byte[destTerminalId_l]; 
		System.arraycopy(destTerminalId_old, 0, destination_address, 0, destTerminalId_l);
		destTerminalId.decode(tmpBuff, destTerminalId_l);
		pos += destTerminalId.getLength();
		addPart(destTerminalId);
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		smscSequence.decode(tmpBuff, smscSequence.getLength());
		pos += smscSequence.getLength();
		addPart(smscSequence);
		return pos;
	}
	
	@Override
	public int getLength() {
		return 60;
	}
}
