/*
 * Parses an incoming SGIP report: three sequence parts, a 1-byte report type, a 21-byte user
 * number, a 1-byte state, a 1-byte error code and an 8-byte reserve, which is 44 body bytes and 64
 * in all. decode appends the fields in that order, and the getters read them by fixed index 0 to
 * 7, so they are valid only after decode has succeeded. decode returns the bytes consumed, -1 when
 * there is too little data, or -2 when the message carries another command.
 */
package cn.com.talrolor.sms.channel.sgip;

public class ReportRequest extends SgipMessage
{
    public ReportRequest()
    {
        super();
        header = new MessageHeader();
        body = new FieldList();
    }

    /**
     * Indexes 0 to 2 hold the body's sequence parts, which are separate from the header's own
     * sequence ids.
     */
    public long getSequenceId1()
    {
        return ((LongField) body.get(0)).getValue();
    }

    public long getSequenceId2()
    {
        return ((LongField) body.get(1)).getValue();
    }

    public long getSequenceId3()
    {
        return ((LongField) body.get(2)).getValue();
    }

    public int getReportType()
    {
        return ((IntField) body.get(3)).getValue();
    }

    public String getUserNumber()
    {
        return ((StringField) body.get(4)).getValue();
    }

    public int getStat()
    {
        return ((IntField) body.get(5)).getValue();
    }

    public int getErrorCode()
    {
        return ((IntField) body.get(6)).getValue();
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

        if (header.getCommandId().getValue() != SgipConstants.CMD_REPORT)
        {
            return -2; // wrong message type
        }

        // Returns -1 while the header's declared length has not fully arrived.
        if (sz < header.getMessageLength().getValue())
        {
            return -1; // incomplete message
        }

        // The sequence parts use LongField so that four-byte values above 0x7FFFFFFF stay
        // positive.
        LongField seq1 = new LongField(SgipConstants.LEN_INT_C);
        LongField seq2 = new LongField(SgipConstants.LEN_INT_D);
        LongField seq3 = new LongField(SgipConstants.LEN_INT_E);
        IntField reportType = new IntField(SgipConstants.LEN_BYTE_8);
        StringField userNumber = new StringField(SgipConstants.LEN_NUMBER_21_A);
        IntField stat = new IntField(SgipConstants.LEN_BYTE_9);
        IntField errorCode = new IntField(SgipConstants.LEN_BYTE_10);
        StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);

        // Each field reads from index 0, so the unread tail is first copied to the front of
        // tmpBuff.
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        seq1.decode(tmpBuff, seq1.encodedLength());
        pos += seq1.encodedLength();
        body.add(seq1);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        seq2.decode(tmpBuff, seq2.encodedLength());
        pos += seq2.encodedLength();
        body.add(seq2);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        seq3.decode(tmpBuff, seq3.encodedLength());
        pos += seq3.encodedLength();
        body.add(seq3);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        reportType.decode(tmpBuff, reportType.encodedLength());
        pos += reportType.encodedLength();
        body.add(reportType);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        userNumber.decode(tmpBuff, userNumber.encodedLength());
        pos += userNumber.encodedLength();
        body.add(userNumber);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        stat.decode(tmpBuff, stat.encodedLength());
        pos += stat.encodedLength();
        body.add(stat);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        errorCode.decode(tmpBuff, errorCode.encodedLength());
        pos += errorCode.encodedLength();
        body.add(errorCode);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        reserve.decode(tmpBuff, reserve.encodedLength());
        pos += reserve.encodedLength();
        body.add(reserve);

        // 20 for the header + 12 + 1 + 21 + 1 + 1 + 8 = 64.
        return pos;
    }
}
