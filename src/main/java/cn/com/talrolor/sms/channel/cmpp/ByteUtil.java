/*
 * Byte helpers for CMPP fields: integers are encoded through NumericField and hex dumps come from
 * PduFormatter.format.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class ByteUtil {

	/**
	 * value big-endian in len bytes.
	 */
	public static byte[] intToBytes(int value, int len) {
		NumericField field = new NumericField(len);
		field.setValue(value);
		return field.toBytes();
	}

	public static String dump(byte[] buff) {
		return PduFormatter.format(buff);
	}
}
