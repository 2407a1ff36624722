package cn.com.talrolor.sms.channel.cmpp;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;

/**
 * Base of the PDU parts. Each pair of names is one operation: a subclass overrides one name and
 * callers may use either.
 */
public abstract class PduFormatter {

	public byte[] toBytes() {
		return encode();
	}

	public byte[] encode() {
		return toBytes();
	}

	public int getLength() {
		return encodedLength();
	}

	public int encodedLength() {
		return getLength();
	}

	/**
	 * Returns the bytes consumed, -1 when buff is too short, -2 for another command id.
	 */
	public int parse(byte[] buff, int sz) {
		return decode(buff, sz);
	}

	public int decode(byte[] buff, int sz) {
		return parse(buff, sz);
	}

	/**
	 * Hex dump for the logs.
	 */
	public static String format(byte[] buff) {
		return ReplyHandler.toHexString(buff);
	}

	public static String bytesToHexString(byte[] buff) {
		return format(buff);
	}
}
