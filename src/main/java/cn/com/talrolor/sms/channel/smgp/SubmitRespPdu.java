/*
 * Decodes a submit response. The header is checked first, then the message id bytes and a status
 * integer are read into the body in that order. getMsgId and getResult read body positions 0 and
 * 1, so they only hold values after parse has returned a non-negative result.
 */
package cn.com.talrolor.sms.channel.smgp;

public class SubmitRespPdu extends SmgpMessage {
	public SubmitRespPdu() {
		header = new Header();
		body = new ParamList();
	}

	public byte[] getMsgId() {
		return ((BytesField) body.getParam(0)).getData();
	}

	public long getResult() {
		return ((IntField) body.getParam(1)).getValue();
	}

	/**
	 * Returns -1 for a short frame and -2 for a different command id. Otherwise returns the offset
	 * just past the status field.
	 */
	@Override
	public int parse(byte[] buff, int sz) {
		byte[] headBuff = new byte[sz];
		int pos = 0;
		if (sz < header.getLength()) {
			return -1;
		}

		System.arraycopy(buff, pos, headBuff, 0, 16);
		header.parse(headBuff, header.getLength());
		pos += header.getLength();
		if (header.getCommandId().getValue() != CmdConstants.CMD_SUBMIT_RESP) {
			return -2;
		}
		if (sz < header.getTotalLength().getValue()) {
			return -1;
		}
		BytesField msgID = new BytesField();
		IntField status = new IntField(CmdConstants.INT_FIELD_LEN);
		byte[] bodyBuff = new byte[sz - pos];
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		msgID.parse(bodyBuff, CmdConstants.MSG_ID_FIELD_LEN);
		pos += CmdConstants.MSG_ID_FIELD_LEN;
		body.addParam(msgID);
		System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
		status.parse(bodyBuff, status.getLength());
		pos += status.getLength();
		body.addParam(status);

		return pos;
	}
}
