/*
 * Builds an SGIP Unbind request made of a header only, with sequence parts drawn from the shared
 * SequenceGenerator instance; parse reads nothing.
 */
package cn.com.talrolor.sms.channel.sgip;

/**
 * 拆链请求
 */
public class Unbind extends SgipMessage {
	
	public Unbind() {
		body = new FieldList();
		this.header = new MessageHeader();
		this.header.setCommandId(SgipConstants.CMD_UNBIND);
		this.header.setSequenceId1(SequenceGenerator.getInstance().getSeqnum());
		this.header.setSequenceId2(SequenceGenerator.getInstance().currentTimestamp());
		this.header.setSequenceId3(SequenceGenerator.getInstance().nextSequence());
	}
	
	@Override
	public int parse(byte[] data, int size) {
		return 0;
	}
}
