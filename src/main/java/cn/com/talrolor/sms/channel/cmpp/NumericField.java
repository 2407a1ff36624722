/*
 * Holds an unsigned big-endian integer of a fixed byte width, written out by toBytes and read back
 * by parse. The width set in the constructor governs both directions.
 */
package cn.com.talrolor.sms.channel.cmpp;

/**
 * 数字型字段
 *
 */
public class NumericField extends CmppField {

    /**
     * 字段的长度(单位字节)
     */
    private int length;

    /**
     * 字段值
     */
    private long value;

    public NumericField(int length) {
        this.length = length;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public byte[] toBytes() {
        // Bytes above the width are dropped. Length 1 with value 300 yields 44, and length 4 with
        // 0x01020304 yields 01 02 03 04.
        byte[] ret = new byte[length];
        for (int i = 0; i < length; i++) {
            // 大端序：从高位到低位依次取出每个字节
            ret[i] = (byte) ((value >> (((length - 1) * 8) - (i * 8))) & (0xFF));
        }
        return ret;
    }

    @Override
    public int parse(byte[] buff, int sz) {
        // parse reads from index 0, so the caller must pass a buffer that starts at this field.
        // Too few bytes returns -1; success returns the number of bytes consumed.
        if (sz < length) {
            return -1;
        }

        // The value is unsigned: 80 00 00 01 gives 2147483649.
        this.value = 0;
        for (int i = 0; i < length; i++) {
            int temp = buff[i] < 0 ? 256 + buff[i] : buff[i];

            // Big-endian, each byte shifted at long width and added
            this.value += ((long) temp) << (((length - 1) * 8) - (i * 8));
        }
        return length;
    }

}
