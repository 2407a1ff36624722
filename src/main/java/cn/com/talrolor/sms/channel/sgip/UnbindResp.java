package cn.com.talrolor.sms.channel.sgip;

/**
 * 拆链应答
 */
public class UnbindResp extends SgipMessage {

	/**
	 * Empty instance for parse to fill.
	 */
	public UnbindResp() {
		header = new MessageHeader();
		body = new FieldList();
	}
	
	/**
	 * Uses the given sequence parts instead of drawing new ones. CMD_UNBIND_RESP is 0x80000002,
	 * command 2 with the top bit set.
	 */
	public UnbindResp(long seqID1, long seqID2, long seqID3) {
		body = new FieldList();
		header = new MessageHeader();
		header.setCommandId(SgipConstants.CMD_UNBIND_RESP);
		header.setSequenceId1(seqID1);
		header.setSequenceId2(seqID2);
		header.setSequenceId3(seqID3);
	}
	
	/**
	 * 根据二进制流解析业务消息体
	 * @param data 二进制流
	 * @param size 流的长度
	 * @return 返回-1为消息的长度不够, 返回-2为CommandId错
	 *         返回值为其它正数，为头部的长度
	 */
	@Override
	public int parse(byte[] data, int size) {
		byte[] tempBuff = new byte[size];
		int offset = 0;
		if(size < header.encodedLength()){
			return -1;
		}
		System.arraycopy(data, offset, tempBuff, 0, size - offset);
		header.decode(tempBuff, header.encodedLength());
		offset += header.encodedLength();
		// Only an Unbind response is accepted; it has no body, so success returns the header
		// length.
		if(header.getCommandId().getValue() != SgipConstants.CMD_UNBIND_RESP){
			return -2;
		}
		if(size < header.getMessageLength().getValue()){
			return -1;
		}
		return offset;
	}

}
