package cn.com.talrolor.sms.channel.cmpp;

public class CmppSubmitResponseV3 extends CmppMessage {
	/**
	 * Returns the bytes consumed. It returns -1 while sz is shorter than the header or the total
	 * length, and -2 for a command id other than 0x80000004.
	 */
	@Override
	public int parse(byte[] buff, int sz) {
		int i = 0;
		byte[] tmpBuff;
		int pos = 0;

		i = sz;
		tmpBuff = new byte[i];

		if (i < header.getLength()) {
			return -1;
		}
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		header.decode(tmpBuff, header.getLength());
		pos += header.getLength();
		// submit response command id
		if (header.getCommandId().getValue() != 0x80000004L) {
			return -2;
		}

		if (sz < header.getTotalLength().getValue()) {

			return -1;  
		}

		BinaryContent msgId=new BinaryContent(8);
		// Result is four bytes wide here.
		NumericField result = new NumericField(4);
		// Each copy moves the unread tail to the front of tmpBuff, so decode always reads at
		// offset 0.
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		msgId.decode(tmpBuff, msgId.getLength());
		pos += msgId.getLength();
		body.addPart(msgId);

		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		result.decode(tmpBuff, result.getLength());
		pos += result.getLength();
		body.addPart(result);

		return pos;
	}

	public CmppSubmitResponseV3() {
		header = new CmppHeader();
		body = new CmppBody(); 
	}

	public byte[] getMsgId() {
		return ((BinaryContent) body.getPart(0)).getContent();

	}

	public long getResult() {
		return ((NumericField) body.getPart(1)).getValue();

	}

}
