/*
 * Builds and checks the keep-alive reply, a header-only message carrying a sequence id from the
 * caller. decode returns -1, -2 or 12 under the same rules as the request, but checks for the
 * reply command id.
 */
package cn.com.talrolor.sms.channel.smgp;

public class ActiveTestResp extends SmgpMessage {

	public ActiveTestResp(long seq) {
		super();
		header = new Header();
		body = new ParamList();
		header.setCommandId(CmdConstants.CMD_ACTIVE_TEST_RESP);
		header.setSequenceId(seq);
	}
	
	/**
	 * Command id and sequence id stay 0 until decode fills them from received bytes.
	 */
	public ActiveTestResp() {
		super();
		header = new Header();
		body = new ParamList();
	}

	@Override
	public int decode(byte[] buff, int sz) {
		byte[] tmpBuff = new byte[sz];
		int pos = 0;
		
		if (sz < header.getLength()) {
			return -1;
		}
		
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		header.decode(tmpBuff, header.getLength());
		pos += header.getLength();
		
		if (header.getCommandId().getValue() != CmdConstants.CMD_ACTIVE_TEST_RESP) {
			return -2;
		}
		
		if (sz < header.getTotalLength().getValue()) {
			return -1;
		}
		
		// It's OK that we don't need to read the body here
		
		return pos;
	}
}
