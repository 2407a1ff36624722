/*
 * Stores an int as an unsigned big-endian number of a fixed byte width; the constants used give
 * widths of 1 or 4.
 */
package cn.com.talrolor.sms.channel.smgp;

public class IntField extends SmgpField {
    private int length;
    private int value;

    public IntField(int length) {
        this.length = length;}

    /**
     * 获取值的描述
     * @return
     */
    public int getValue() {
        return value;}

    /**
     * 设置值的描述
     * @param value
     */
    public void setValue(int value) {
        this.value = value;}

    /**
     * 返回值的字节描述
     * @return
     */
    @Override
    public int getLength() {
        return length;}

    /**
     * 获取值
     * @return
     */
    @Override
    public byte[] encode() {

        byte[] ret = new byte[length];


        for (int i = 0; i < length; i++){
            // Bytes are filled from the high end down: for length 4 and value 0x01020304 the
            // output is 01 02 03 04, and for length 1 only the low byte is kept.
            ret[i] = (byte) ((value >> (length - 1) * 8 - i * 8) & 0xff);}

        return ret;}

    /**
     * 设置byte[]
     */
    @Override
    public int decode(byte[] buff, int sz) {
        // Returns -1 and leaves value unchanged when fewer than length bytes are offered.
        if (sz < length) {
            return -1;
        }

        value = 0;

        for (int i = 0; i < length; i++) {
            // Negative Java bytes are raised by 256 so they read unsigned; a single 0xFF byte
            // gives 255.
            value += (buff[i] < 0 ? 256 + buff[i] : buff[i]) << (length - 1) * 8 - i * 8;
        }

        return length;
    }

}
