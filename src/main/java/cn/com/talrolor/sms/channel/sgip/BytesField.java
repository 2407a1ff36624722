/*
 * Holds a raw byte payload of variable length; its width is the array's own length rather than a
 * fixed size.
 */
package cn.com.talrolor.sms.channel.sgip;

public class BytesField extends SgipField
{
    private byte[] data;

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] value)
    {
        this.data = value;
    }

    /**
     * data must first be set by setData or decode.
     */
    @Override
    public int encodedLength()
    {
        return data.length;
    }

    @Override
    public byte[] encode()
    {
        return data;
    }

    @Override
    public int decode(byte[] buff, int sz)
    {
        if (sz < 0 || sz > buff.length)
        {
            return -1;
        }

        // Copies exactly sz bytes from the start of buff; returns -1 when sz is negative or larger
        // than buff.
        data = new byte[sz];
        System.arraycopy(buff, 0, data, 0, sz);
        return sz;
    }
}
