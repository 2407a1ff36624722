/*
 * Builds and parses the SGIP bind request: a header, then a 1-byte login type, a 16-byte login
 * name, a 16-byte password and an 8-byte reserve, which is 41 body bytes and 61 in all. The
 * five-argument constructor fills the header and body for sending. The empty constructor leaves
 * the body empty so decode can append the parsed fields to it. Encoding is inherited and writes
 * the total length into the header first.
 */
package cn.com.talrolor.sms.channel.sgip;

public class BindRequest extends SgipMessage
{
    private int status = 0;

    public BindRequest()
    {
        super();
        body = new FieldList();
        header = new MessageHeader();
        header.setCommandId(SgipConstants.CMD_BIND);
        // The default constructor uses fixed sequence parts 1 and 1 around a current MMddHHmmss
        // timestamp.
        header.setSequenceId1(1);
        header.setSequenceId2(SequenceGenerator.currentTimestamp());
        header.setSequenceId3(1);
    }

    public BindRequest(int loginType,
                       String loginName,
                       String loginPassword,
                       String reserve,
                       SequenceGenerator sgipSequenceGen)
    {
        super();
        body = new FieldList();
        header = new MessageHeader();
        header.setCommandId(SgipConstants.CMD_BIND);

        // The sequence triple is the generator's configured node number, the current timestamp and
        // the next counter value, so the counter advances on every construction.
        header.setSequenceId1(sgipSequenceGen.getSeqnum());
        header.setSequenceId2(SequenceGenerator.currentTimestamp());
        header.setSequenceId3(sgipSequenceGen.nextSequence());

        IntField loginTypeField = new IntField(SgipConstants.LEN_BYTE_1);
        loginTypeField.setValue(loginType);
        body.add(loginTypeField);

        // Null strings become empty, because StringField.encode calls getBytes on the value before
        // padding it with zeros.
        if (loginName == null)
            loginName = "";

        StringField loginNameField = new StringField(SgipConstants.LEN_STRING_16_A);
        loginNameField.setValue(loginName);
        body.add(loginNameField);

        if (loginPassword == null)
            loginPassword = "";

        StringField loginPasswordField = new StringField(SgipConstants.LEN_STRING_16_B);
        loginPasswordField.setValue(loginPassword);
        body.add(loginPasswordField);

        if (reserve == null)
            reserve = "";

        StringField reserveField = new StringField(SgipConstants.LEN_RESERVE_8);
        reserveField.setValue(reserve);
        body.add(reserveField);
    }


    @Override
    public int decode(byte[] buff, int sz)
    {
        // Each field's decode reads from index 0, so before each field the unread tail
        // buff[pos..sz) is copied to the start of tmpBuff; sz must not exceed buff.length.
        byte[] tmpBuff = new byte[sz];
        int pos = 0; // current position of input data buffer

        if (sz < header.encodedLength())
        {
            return -1; // incomplete message
        }

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        header.decode(tmpBuff, header.encodedLength());
        pos += header.encodedLength();

        if (header.getCommandId().getValue() != SgipConstants.CMD_BIND)
        {
            return -2; // wrong message type
        }

        // Returns -1 while fewer bytes than the header's declared total length have arrived, so
        // the caller can wait for more.
        if (sz < header.getMessageLength().getValue())
        {
            return -1; // incomplete message
        }

        IntField loginType = new IntField(SgipConstants.LEN_BYTE_1);
        StringField loginName = new StringField(SgipConstants.LEN_STRING_16_A);
        StringField passwd = new StringField(SgipConstants.LEN_STRING_16_B);
        StringField reserve = new StringField(SgipConstants.LEN_RESERVE_8);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        loginType.decode(tmpBuff, loginType.encodedLength());
        pos += loginType.encodedLength();
        body.add(loginType);

        // Only login type 2 is accepted; any other value sets status 4, but parsing still goes on
        // to the end.
        if (loginType.getValue() != 2)
        {
            status = 4; // wrong login type
        }
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        loginName.decode(tmpBuff, loginName.encodedLength());
        pos += loginName.encodedLength();
        body.add(loginName);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        passwd.decode(tmpBuff, passwd.encodedLength());
        pos += passwd.encodedLength();
        body.add(passwd);

        loginName.getValue();
        passwd.getValue();

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        reserve.decode(tmpBuff, reserve.encodedLength());
        pos += reserve.encodedLength();
        body.add(reserve);

        // Unlike the other decoders, this returns the status (0 on a fresh instance, or 4) rather
        // than the number of bytes consumed.
        return status;
    }
}
