/*
 * Defines the command ids and field widths of the SGIP messages. Each response id is its request
 * id with the top bit 0x80000000 set. Because Java ints are signed, those constants are negative,
 * and IntField decodes a four-byte value to the same bit pattern, so comparisons still match.
 * Widths are in bytes; LEN_INT_A to LEN_INT_E are the five 4-byte header fields, and several other
 * names share the same value.
 */
package cn.com.talrolor.sms.channel.sgip;

public class SgipConstants
{
    // 协议常量
    public static final int CMD_BIND = 0x00000001;
    public static final int CMD_BIND_RESP = 0x80000001;
    public static final int CMD_UNBIND = 0x00000002;
    public static final int CMD_UNBIND_RESP = 0x80000002;
    public static final int CMD_SUBMIT = 0x00000003;
    public static final int CMD_SUBMIT_RESP = 0x80000003;
    public static final int CMD_DELIVER = 0x00000004;
    public static final int CMD_DELIVER_RESP = 0x80000004;
    public static final int CMD_REPORT = 0x00000005;
    public static final int CMD_REPORT_RESP = 0x80000005;

    // 字段长度
    public static final int LEN_INT_A = 0x04;
    public static final int LEN_INT_B = 0x04;
    public static final int LEN_INT_C = 0x04;
    public static final int LEN_INT_D = 0x04;
    public static final int LEN_INT_E = 0x04;
    /**
     * The remaining widths size the body fields: 1 for single-byte codes, 16 for the login name
     * and password, 21 for the user and SP numbers, and 8 for each reserve.
     */
    public static final int LEN_BYTE_1 = 0x01;
    public static final int LEN_STRING_16_A = 16;
    public static final int LEN_STRING_16_B = 16;
    public static final int LEN_RESERVE_8 = 0x08;
    public static final int LEN_BYTE_2 = 0x01;
    public static final int LEN_NUMBER_21_A = 21;
    public static final int LEN_NUMBER_21_B = 21;
    public static final int LEN_BYTE_3 = 0x01;
    public static final int LEN_NUMBER_21_C = 21;
    public static final int LEN_FIVE = 5;
    public static final int LEN_TEN = 10;
    public static final int LEN_BYTE_4 = 0x01;
    public static final int LEN_SIX_A = 6;
    public static final int LEN_SIX_B = 6;
    public static final int LEN_BYTE_5 = 0x01;
    public static final int LEN_BYTE_6 = 0x01;
    public static final int LEN_BYTE_7 = 0x01;
    public static final int LEN_STRING_16_C = 16;
    public static final int LEN_STRING_16_D = 16;
    public static final int LEN_BYTE_8 = 0x01;
    public static final int LEN_BYTE_9 = 0x01;
    public static final int LEN_BYTE_10 = 0x01;
    public static final int LEN_BYTE_11 = 0x01;
    public static final int LEN_BYTE_12 = 0x01;
    public static final int LEN_INT_F = 0x04;
}
