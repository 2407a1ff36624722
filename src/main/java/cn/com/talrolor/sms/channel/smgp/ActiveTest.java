/*
 * Builds and checks the keep-alive request, a 12-byte header with an empty body, so encoding
 * yields 12 bytes. decode reads only the header. It returns -1 for too few bytes, -2 for another
 * command id, or the header length on success.
 */
package cn.com.talrolor.sms.channel.smgp;

public class ActiveTest extends SmgpMessage {

	public ActiveTest(long seqId) {
		super();
		body = new ParamList();
		header = new Header();
		header.setCommandId(CmdConstants.CMD_ACTIVE_TEST);
		header.setSequenceId(seqId);
	}

	public ActiveTest() {
        super();
        body = new ParamList();
        header = new Header();
        header.setCommandId(CmdConstants.CMD_ACTIVE_TEST);
        header.setSequenceId(1L);
    }
	@Override
	public int decode(byte[] buff, int sz) {
		byte[] tmpBuff = new byte[sz];
		int pos = 0;
		
		if (sz < header.getLength()) {
			return -1;
		}
		
		// The whole buffer is copied so the header decodes from index 0; header.decode reads only
		// the first 12 bytes of it.
		System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
		header.decode(tmpBuff, header.getLength());
		pos += header.getLength();
		
		if (header.getCommandId().getValue() != CmdConstants.CMD_ACTIVE_TEST) {
			return -2;
		}
		
		if (sz < header.getTotalLength().getValue()) {
			return -1;
		}
		
		// It's OK that we don't need to read the body here
		
		return pos;
	}
}
