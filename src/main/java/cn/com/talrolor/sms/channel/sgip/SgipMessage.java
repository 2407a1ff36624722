/*
 * Base class for SGIP messages: a header and an ordered body, encoded back to back.
 */
package cn.com.talrolor.sms.channel.sgip;

import cn.com.talrolor.sms.channel.cmpp.AbstractMessage;

public abstract class SgipMessage extends AbstractMessage
{
    protected MessageHeader header;
    protected FieldList body;

    public MessageHeader getHeader()
    {
        return header;
    }

    public FieldList getBody()
    {
        return body;
    }

    @Override
    public byte[] encode()
    {
        byte[] ret = new byte[encodedLength()];
        int pos = 0;

        // The length is set before header.encode so that the encoded header carries the full
        // total; for example, a bind response is 20 + 9 = 29 bytes.
        header.setMessageLength(encodedLength());
        System.arraycopy(header.encode(), 0, ret, pos, header.encodedLength());
        pos += header.encodedLength();
        System.arraycopy(body.encode(), 0, ret, pos, body.encodedLength());
        pos += body.encodedLength();

        return ret;
    }

    @Override
    public int encodedLength()
    {
        // Recomputed on every call from the header's 20 bytes and the body's current fields.
        return header.encodedLength() + body.encodedLength();
    }
}
