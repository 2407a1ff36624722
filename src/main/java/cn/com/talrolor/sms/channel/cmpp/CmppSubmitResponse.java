package cn.com.talrolor.sms.channel.cmpp;

public class CmppSubmitResponse extends CmppMessage {
	/**
	 * Returns the bytes consumed. It returns -1 while sz is shorter than the header or the total
	 * length, and -2 when the command id is not 0x80000004. Result is one byte.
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
		NumericField result = new NumericField(1);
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

	public CmppSubmitResponse() {
		header = new CmppHeader();
		body = new CmppBody(); 
	}

	/**
	 * Valid only after parse returned a positive count. Part 0 is msgId and part 1 is result.
	 */
	public byte[] getMsgId() {
		return ((BinaryContent) body.getPart(0)).getContent();

	}

	public long getResult() {
		return ((NumericField) body.getPart(1)).getValue();

	}

}
