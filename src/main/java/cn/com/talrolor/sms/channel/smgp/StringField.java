/*
 * A fixed-width text field. encode writes the value's bytes in the chosen charset, cut or
 * zero-padded to length, and decode builds a string from a given byte count. The charset defaults
 * to ASCII.
 */
package cn.com.talrolor.sms.channel.smgp;

import java.io.UnsupportedEncodingException;

import cn.com.talrolor.sms.channel.util.ByteUtil;

public class StringField extends SmgpField {

    private int length;

    private String value;

    private String charset;

    public StringField(int length) {
        this.length = length;
        this.charset = "ASCII";
    }

    public StringField(int length, String charset) {
        this.length = length;
        this.charset = charset;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int getLength() {
        return length;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public byte[] encode() {
        byte[] ret = new byte[length];

        // For these three charset codes the bytes come from ByteUtil.toBytes instead and are not
        // padded to length.
        if ("-10".equals(charset) || "246".equals(charset)||"4".equals(charset)) {
            ret = ByteUtil.toBytes(value);
        } else {
            for (int i = 0; i < length; i++) {
                try {

                    // Positions past the value's end get 0. With an unsupported charset, the error
                    // is printed and that byte stays 0.
                    if (i < value.getBytes(charset).length) {
                        ret[i] = value.getBytes(charset)[i];
                    } else {
                        ret[i] = 0;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public int decode(byte[] buff, int sz) {
        try {
            // Uses sz bytes, so the caller picks how many; Deliver passes fewer than length for
            // the addresses.
            value = new String(buff, 0, sz, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns the fixed width, not sz, so callers that advance by it move length bytes.
        return getLength();
    }
}
