/*
 * A fixed-width text field, using the ASCII charset by default and padded with zeros on encode.
 */
package cn.com.talrolor.sms.channel.sgip;

import java.io.UnsupportedEncodingException;

public class StringField extends SgipField
{
    private int length;
    private String value;
    private String charset;

    public StringField(int length)
    {
        this.length = length;
        // "ASCII" is a Java alias of US-ASCII.
        charset = "ASCII";
    }

    public StringField(int length, String charset)
    {
        this.length = length;
        this.charset = charset;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public int encodedLength()
    {
        return length;
    }

    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    @Override
    public byte[] encode()
    {
        byte[] ret = new byte[length];

        // Bytes past the end of the encoded value become 0, and a value longer than the width is
        // cut to length bytes. For example, width 8 with "ABC" gives A B C followed by five zeros.
        // value must not be null.
        for (int i = 0; i < length; i++)
        {
            try
            {
                if (i < value.getBytes(charset).length)
                {
                    ret[i] = value.getBytes(charset)[i];
                }
                else
                {
                    ret[i] = 0;
                }
            }
            catch (UnsupportedEncodingException ex)
            {
                // On an unknown charset the byte stays 0 and the loop carries on.
                ex.printStackTrace();
            }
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

        String text;

        try
        {
            byte[] tmp = new byte[length];

            // Always takes exactly length bytes, so any zero padding from the sender stays in the
            // string as NUL characters.
            System.arraycopy(buff, 0, tmp, 0, length);
            text = new String(tmp, charset);

            // If the decoded text re-encodes to more than length bytes, it is cut to length
            // characters.
            if (text.getBytes(charset).length > length)
            {
                value = text.substring(0, length);
            }
            else
            {
                value = text;
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            // On an unknown charset, value keeps its old content and length is still returned.
            ex.printStackTrace();
        }

        return length;
    }
}
