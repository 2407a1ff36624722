/*
 * An unsigned big-endian integer of fixed width, stored in a Java int.
 */
package cn.com.talrolor.sms.channel.sgip;

public class IntField extends SgipField
{
    private int length;
    private int value;

    public IntField(int length)
    {
        this.length = length;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    @Override
    public int encodedLength()
    {
        return length;
    }

    @Override
    public byte[] encode()
    {
        byte[] ret = new byte[length];

        for (int i = 0; i < length; i++)
        {
            // Writes the high byte first. For width 1, only the low byte is written; for width 4,
            // the value 0x01020304 gives 01 02 03 04.
            ret[i] = (byte) (((value >> ((length - 1) * 8 - i * 8)) & 0xFF));
        }

        return ret;
    }

    @Override
    public int decode(byte[] buff, int sz)
    {
        if (sz < length)
        {
            return -1;
        }

        int i;
        value = 0;

        for (i = 0; i < length; i++)
        {
            // Negative Java bytes are lifted by 256 into 0..255. A 4-byte value whose top byte is
            // 0x80 or above wraps to a negative int, so 0x80000001 decodes equal to the int
            // constant CMD_BIND_RESP.
            value += (((buff[i] < 0 ? 256 + buff[i]
                            : buff[i])) << ((length - 1) * 8 - i * 8));
        }

        return length;
    }
}
