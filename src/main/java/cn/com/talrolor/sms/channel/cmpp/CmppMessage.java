/*
 * Pairs a header with a body; encoding writes the header, then the body.
 */
package cn.com.talrolor.sms.channel.cmpp;

public abstract class CmppMessage extends AbstractMessage {
	protected CmppHeader header;
	protected CmppBody body;
	
	public CmppHeader getHeader() {
		return header;
	}
	
	public CmppBody getBody() {
		return body;
	}
	
	@Override
	public byte[] toBytes() {
		byte[] ret = new byte[getLength()];
		int pos = 0;		

		// The total length must be set before the header is serialized, so the packet carries its
		// own size, for example 21 for a 9-byte body.
		header.setTotalLength(getLength());

		System.arraycopy(header.toBytes(), 0, ret, pos, header.getLength());
		pos += header.getLength();

		System.arraycopy(body.toBytes(), 0, ret, pos, body.getLength());
		pos += body.getLength();

		return ret;
	}
	
    @Override
    public int getLength() {
    	return header.getLength() + body.getLength();
    }
}
