/*
 * Holds the fixed 20-byte SGIP header: the total message length, the command id and three sequence
 * parts, each four bytes big-endian. Every message class decodes the header first, checks the
 * command id, and compares the declared length with the bytes received before reading its body.
 * SgipMessage.encode writes the length field just before encoding, so callers set only the command
 * and the sequence parts. A helper also converts hex text to bytes.
 */
package cn.com.talrolor.sms.channel.sgip;

public class MessageHeader extends SgipElement
{
    public IntField getMessageLength()
    {
        return messageLength;
    }

    public void setMessageLength(int messageLength)
    {
        this.messageLength.setValue(messageLength);
    }

    public IntField getCommandId()
    {
        return commandId;
    }

    public void setCommandId(int commandId)
    {
        this.commandId.setValue(commandId);
    }

    public LongField getSequenceId1()
    {
        return sequenceId1;
    }

    public void setSequenceId1(long sequenceId1)
    {
        this.sequenceId1.setValue(sequenceId1);
    }

    public LongField getSequenceId2()
    {
        return sequenceId2;
    }

    public void setSequenceId2(long sequenceId2)
    {
        this.sequenceId2.setValue(sequenceId2);
    }

    public LongField getSequenceId3()
    {
        return sequenceId3;
    }

    public void setSequenceId3(long sequenceId3)
    {
        this.sequenceId3.setValue(sequenceId3);
    }

    /**
     * Length and command are IntFields; the sequence parts are LongFields so that their unsigned
     * 32-bit values stay positive.
     */
    private IntField messageLength;
    private IntField commandId;
    private LongField sequenceId1;
    private LongField sequenceId2;
    private LongField sequenceId3;

    public MessageHeader()
    {
        messageLength = new IntField(SgipConstants.LEN_INT_A);
        commandId = new IntField(SgipConstants.LEN_INT_B);
        sequenceId1 = new LongField(SgipConstants.LEN_INT_C);
        sequenceId2 = new LongField(SgipConstants.LEN_INT_D);
        sequenceId3 = new LongField(SgipConstants.LEN_INT_E);
    }

    @Override
    public byte[] encode()
    {
        byte[] ret = new byte[encodedLength()];

        // The offsets 0, 4, 8, 12 and 16 are hard-coded and stay correct only while every LEN_INT
        // constant is 4.
        System.arraycopy(messageLength.encode(), 0, ret, 0, SgipConstants.LEN_INT_A);
        System.arraycopy(commandId.encode(), 0, ret, 4, SgipConstants.LEN_INT_B);
        System.arraycopy(sequenceId1.encode(), 0, ret, 8, SgipConstants.LEN_INT_C);
        System.arraycopy(sequenceId2.encode(), 0, ret, 12, SgipConstants.LEN_INT_D);
        System.arraycopy(sequenceId3.encode(), 0, ret, 16, SgipConstants.LEN_INT_E);

        return ret;
    }

    @Override
    public int decode(byte[] buff, int sz)
    {
        // Field decoders read from the start of the array, so the unread tail is shifted to index
        // 0 before each field.
        byte[] tmpBuff = new byte[sz];
        int pos = 0; // current position of input data buffer

        // Returns -1 when fewer than 20 bytes are given.
        if (sz < this.encodedLength())
        {
            return -1; // incomplete message
        }

        pos = 0;

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        messageLength.decode(tmpBuff, SgipConstants.LEN_INT_A);
        if (messageLength.getValue() < 0)
        {
            messageLength.setValue(255 + messageLength.getValue());
        }
        pos += SgipConstants.LEN_INT_A;

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        commandId.decode(tmpBuff, SgipConstants.LEN_INT_B);
        pos += SgipConstants.LEN_INT_B;

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        sequenceId1.decode(tmpBuff, SgipConstants.LEN_INT_C);
        pos += SgipConstants.LEN_INT_C;

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        sequenceId2.decode(tmpBuff, SgipConstants.LEN_INT_D);
        pos += SgipConstants.LEN_INT_D;

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        sequenceId3.decode(tmpBuff, SgipConstants.LEN_INT_E);
        pos += SgipConstants.LEN_INT_E;

        // Returns 20 once the size check has passed.
        return this.encodedLength();
    }

    public static byte[] hexToBytes(String hexString)
    {
        // Null or empty input yields null rather than an empty array.
        if (hexString == null || hexString.equals(""))
        {
            return null;
        }
        hexString = hexString.toUpperCase();
        // An odd trailing character is dropped: "ABC" gives one byte.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            int pos = i * 2;
            // The first character of each pair gives the high nibble: "0a1F" is uppercased to
            // "0A1F", then becomes bytes 0x0A and 0x1F.
            bytes[i] = (byte) (hexDigitValue(hexChars[pos]) << 4 | hexDigitValue(hexChars[pos + 1]));
        }
        return bytes;
    }

    private static byte hexDigitValue(char c)
    {
        // A character outside 0-9 and A-F gives -1 from indexOf; used as the low digit, that makes
        // the whole byte 0xFF.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    @Override
    public int encodedLength()
    {
        // 4 + 4 + 4 + 4 + 4 = 20.
        return SgipConstants.LEN_INT_A + SgipConstants.LEN_INT_B
                + SgipConstants.LEN_INT_C + SgipConstants.LEN_INT_D
                + SgipConstants.LEN_INT_E;
    }

}
