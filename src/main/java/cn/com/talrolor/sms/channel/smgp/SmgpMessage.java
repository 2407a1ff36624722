/*
 * Base for the SMGP messages: a Header plus a ParamList body that subclasses fill, encoded header
 * first, then body.
 */
package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.cmpp.AbstractMessage;

public abstract class SmgpMessage extends AbstractMessage {
    protected Header header;
    protected ParamList body;

    public Header getHeader() {
        return header;
    }

    public ParamList getBody() {
        return body;
    }

    @Override
    public  byte[] encode() {
        byte[] ret = new byte[getLength()];
        int pos = 0;

        // The total length is written just before encoding, so it counts the body as it is now: an
        // empty body gives 12, the login body 42.
        header.setTotalLength(getLength());
        System.arraycopy(header.encode(), 0, ret, pos, header.getLength());
        pos += header.getLength();
        System.arraycopy(body.encode(), 0, ret, pos,body.getLength());
        pos += body.getLength();

        return ret;
    }

    @Override
    public int getLength() {
        return header.getLength() + body.getLength();
    }
}
