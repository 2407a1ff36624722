/*
 * Parses an incoming SGIP deliver message: two 21-byte numbers, three 1-byte values, a 4-byte
 * content length, the content itself and an 8-byte reserve. decode appends each field to the body
 * in that order. The getters read the fields back by fixed index 0 to 7, so they are valid only
 * after a successful decode. Two extra flags travel with the message, but decode never sets them.
 */
package cn.com.talrolor.sms.channel.sgip;

public class DeliverRequest extends SgipMessage
{
    /**
     * These flags are kept with the message; decode neither reads nor writes them.
     */
    private boolean longMessage = false;
    private boolean complete = false;

    public DeliverRequest()
    {
        super();
        header = new MessageHeader();
        body = new FieldList();
    }

    /**
     * Index 0 is the user number; the indexes used by these getters must match the order of the
     * body.add calls in decode.
     */
    public String getUserNumber()
    {
        return ((StringField) body.get(0)).getValue();
    }

    public String getSpNumber()
    {
        return ((StringField) body.get(1)).getValue();
    }

    public int getTpPid()
    {
        return ((IntField) body.get(2)).getValue();
    }

    public int getTpUdhi()
    {
        return ((IntField) body.get(3)).getValue();
    }

    public int getMessageCoding()
    {
        return ((IntField) body.get(4)).getValue();
    }

    public int getMessageLength()
    {
        return ((IntField) body.get(5)).getValue();
    }

    /**
     * Returns the same array the BytesField holds, not a copy.
     */
    public byte[] getMessageContent()
    {
        return ((BytesField) body.get(6)).getData();
    }

    public String getReserve()
    {
        return ((StringField) body.get(7)).getValue();
    }

    @Override
    public int decode(byte[] buff, int sz)
    {
        byte[] tmpBuff = new byte[sz];
        int pos = 0; // current position of input data buffer

        if (sz < header.encodedLength())
        {
            return -1; // incomplete message
        }

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        header.decode(tmpBuff, header.encodedLength());
        pos += header.encodedLength();

        if (header.getCommandId().getValue() != SgipConstants.CMD_DELIVER)
        {
            return -2; // wrong message type
        }

        // The fields before the content take 69 bytes with the header.
        if (sz < header.getMessageLength().getValue() || sz < 69)
        {
            return -1; // incomplete message
        }

        StringField userNumber = new StringField(SgipConstants.LEN_NUMBER_21_A);
        StringField spNumber = new StringField(SgipConstants.LEN_NUMBER_21_B);
        IntField tpPid = new IntField(SgipConstants.LEN_BYTE_3);
        IntField tpUdhi = new IntField(SgipConstants.LEN_BYTE_4);
        IntField messageCoding = new IntField(SgipConstants.LEN_BYTE_5);
        IntField messageLength = new IntField(SgipConstants.LEN_INT_D);
        BytesField messageContent = new BytesField();
        StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);

        // Each field reads from index 0, so the unread tail is first shifted to the front of
        // tmpBuff.
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        userNumber.decode(tmpBuff, userNumber.encodedLength());
        pos += userNumber.encodedLength();
        body.add(userNumber);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        spNumber.decode(tmpBuff, spNumber.encodedLength());
        pos += spNumber.encodedLength();
        body.add(spNumber);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        tpPid.decode(tmpBuff, tpPid.encodedLength());
        pos += tpPid.encodedLength();
        body.add(tpPid);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        tpUdhi.decode(tmpBuff, tpUdhi.encodedLength());
        pos += tpUdhi.encodedLength();
        body.add(tpUdhi);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        messageCoding.decode(tmpBuff, messageCoding.encodedLength());
        pos += messageCoding.encodedLength();
        body.add(messageCoding);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        messageLength.decode(tmpBuff, messageLength.encodedLength());
        pos += messageLength.encodedLength();
        body.add(messageLength);

        // Rejects a negative length, or one that leaves fewer than 8 bytes for the reserve.
        // Example: with sz 100 and pos 69, the content may be at most 100 - 69 - 8 = 23 bytes.
        if (messageLength.getValue() < 0
                || messageLength.getValue() > sz - pos - reserve.encodedLength())
        {
            return -1; // incomplete message
        }

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        // The content width comes from the length read off the wire, not from a fixed field size.
        messageContent.decode(tmpBuff, messageLength.getValue());
        pos += messageLength.getValue();
        body.add(messageContent);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        reserve.decode(tmpBuff, reserve.encodedLength());
        pos += reserve.encodedLength();
        body.add(reserve);

        // Bytes consumed: 69 + the content length + 8; with 23 content bytes, that is 100.
        return pos;
    }

    public boolean getLongMessage()
    {
        return longMessage;
    }

    public void setLongMessage(boolean isLong)
    {
        this.longMessage = isLong;
    }

    public boolean getComplete()
    {
        return complete;
    }

    public void setComplete(boolean isComplete)
    {
        this.complete = isComplete;
    }
}
