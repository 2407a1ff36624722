/*
 * An unsigned big-endian integer stored in a long; the header uses it for its three sequence
 * parts.
 */
package cn.com.talrolor.sms.channel.sgip;

public class LongField extends SgipField
{
    private int length;
    private long value;

    public LongField(int length)
    {
        this.length = length;
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(long value)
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
            // Uses the same high-byte-first layout as IntField; holding it in a long keeps
            // four-byte values above 0x7FFFFFFF positive.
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

        // Reads exactly four bytes whatever the width; every header field built with this class
        // has width 4.
        value = bytesToLong(buff, false);

        return length;
    }
    /**
     * 字节数组转换为长整形
     * 
     * @param buf 字节数组
     * @param asc 字节顺序 ，true为升序，即低位优先，false为降序,即高位优先
     */
    public static final long bytesToLong(byte[] buf, boolean asc)
    {
        // Masking with 0xFF stops sign extension. Example: bytes 01 02 03 04 give 0x01020304 =
        // 16909060 read high byte first, or 0x04030201 read low byte first; FF FF FF FF gives
        // 4294967295. buf must hold at least four bytes.
        long r = 0;
        if (asc)
        {
            for (int i = 3; i >= 0; i--)
            {
                r <<= 8;
                r |= (buf[i] & 0x00FF);
            }
        }
        else
        {
            for (int i = 0; i < 4; i++)
            {
                r <<= 8;
                r |= (buf[i] & 0x00FF);
            }
        }

        return r;
    }

    /**
     * 测试方法
     * 
     * @param args
     */
    public static void printSample(String[] args)
    {
        // Prints bytesToLong of a fixed four-byte array, read high byte first.
        byte[] buff = new byte[]
        { -78, -47, -64, -69 };
        System.out.println(LongField.bytesToLong(buff, false));
    }
}
