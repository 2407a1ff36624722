/*
 * Decodes the SGIP response to a Submit. parse checks buffer length against the header, rejects
 * any other command ID, then reads a one-byte result and a reserve string into the body. getStatus
 * and getReserve read those fields back by position.
 */
package cn.com.talrolor.sms.channel.sgip;

/**
 * 下行短信发送响应
 */
public class SubmitResp extends SgipMessage {
	
	public SubmitResp() {
		header = new MessageHeader();
		body = new FieldList();
	}
	
	/**
	 * Body index 0 holds the result field only after parse has succeeded.
	 */
	public int getStatus() {
		return ((IntField)body.get(0)).getValue();
	}
	
	public String getReserve() {
		return ((StringField)body.get(1)).getValue();
	}
	
	
	/**
	 * 根据二进制流解析业务消息体
	 * @param data 二进制流
	 * @param size 流的长度
	 * @return 返回-1为消息的长度不够, 返回-2为CommandId错
	 *         返回值为其它正数，为头部的长度+消息体的长度
	 */
	@Override
	public int parse(byte[] data, int size) {
		byte[] tempBuff = new byte[size];
		int offset = 0;	
		if(size < header.encodedLength()){
			return -1;
		}
		// Before each decode the bytes from offset onward are copied to the front of tempBuff, so
		// every field decodes from position 0.
		System.arraycopy(data, offset, tempBuff, 0, size - offset);
		header.decode(tempBuff, header.encodedLength());
		offset += header.encodedLength();
		// Only a Submit response is accepted: CMD_SUBMIT_RESP is 0x80000003, command 3 with the top
		// bit set.
		if(header.getCommandId().getValue() != SgipConstants.CMD_SUBMIT_RESP){
			return -2;
		}
		// The message length is taken from the header just decoded; a buffer shorter than it
		// returns -1 before any body field is read.
		if(size < header.getMessageLength().getValue()){
			return -1;
		}
		IntField result = new IntField(1);
		StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);
		System.arraycopy(data, offset, tempBuff, 0, size - offset);
		result.decode(tempBuff, result.encodedLength());
		offset += result.encodedLength();
		body.add(result);
		System.arraycopy(data, offset, tempBuff, 0, size - offset);
		reserve.decode(tempBuff, reserve.encodedLength());
		offset += reserve.encodedLength();
		body.add(reserve);
		// The return value is the header length plus 1 for the result plus the reserve field
		// length.
		return offset;
	}
}
