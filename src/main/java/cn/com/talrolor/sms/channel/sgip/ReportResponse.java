/*
 * Builds the SGIP report response for sending: a header carrying the three given sequence parts,
 * then a 1-byte result and an 8-byte reserve, 29 bytes when encoded.
 */
package cn.com.talrolor.sms.channel.sgip;

public class ReportResponse extends SgipMessage
{
    public ReportResponse(long seq1, long seq2, long seq3, int result, String reserve)
    {
        super();
        body = new FieldList();
        header = new MessageHeader();
        header.setCommandId(SgipConstants.CMD_REPORT_RESP);
        header.setSequenceId1(seq1);
        header.setSequenceId2(seq2);
        header.setSequenceId3(seq3);

        IntField resultField = new IntField(SgipConstants.LEN_BYTE_11);
        resultField.setValue(result);
        body.add(resultField);

        // A null reserve becomes empty so that encoding can pad it with zeros.
        if (reserve == null)
            reserve = "";

        StringField reserveField = new StringField(SgipConstants.LEN_RESERVE_8);
        reserveField.setValue(reserve);
        body.add(reserveField);
    }

    @Override
    public int decode(byte[] buff, int sz)
    {

        return 0;
    }

}
