/*
 * Builds and parses the SGIP bind response: a header, then a 1-byte result and an 8-byte reserve,
 * 29 bytes in all. The five-argument constructor copies the three sequence parts it is given into
 * the header. The empty constructor serves decode, which appends the result and then the reserve
 * to the body.
 */
package cn.com.talrolor.sms.channel.sgip;

public class BindResponse extends SgipMessage
{
    public BindResponse()
    {
        super();
        header = new MessageHeader();
        body = new FieldList();
    }

    public BindResponse(long seq1, long seq2, long seq3, int result, String reserve)
    {
        super();
        body = new FieldList();
        header = new MessageHeader();
        header.setCommandId(SgipConstants.CMD_BIND_RESP);
        header.setSequenceId1(seq1);
        header.setSequenceId2(seq2);
        header.setSequenceId3(seq3);

        IntField resultField = new IntField(SgipConstants.LEN_BYTE_5);
        resultField.setValue(result);
        body.add(resultField);

        if (reserve == null)
            reserve = "";

        StringField reserveField = new StringField(SgipConstants.LEN_RESERVE_8);
        reserveField.setValue(reserve);
        body.add(reserveField);
    }

    /**
     * Valid only once the body holds the result at index 0, that is after decode or the full
     * constructor.
     */
    public int getResult()
    {
        return ((IntField) body.get(0)).getValue();
    }

    public String getReserve()
    {
        return ((StringField) body.get(1)).getValue();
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

        if (header.getCommandId().getValue() != SgipConstants.CMD_BIND_RESP)
        {
            return -2; // wrong message type
        }

        // -1 means the header's declared message length has not fully arrived yet.
        if (sz < header.getMessageLength().getValue())
        {
            return -1; // incomplete message
        }

        IntField result = new IntField(SgipConstants.LEN_BYTE_5);
        StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        result.decode(tmpBuff, result.encodedLength());
        pos += result.encodedLength();
        body.add(result);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        reserve.decode(tmpBuff, reserve.encodedLength());
        pos += reserve.encodedLength();
        body.add(reserve);

        // Bytes consumed: 20 for the header + 1 + 8 = 29.
        return pos;
    }
}
