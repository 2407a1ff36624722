/*
 * Delegates to ReplyHandler for hex text and to MessageHeader for parsing hex back.
 */
package cn.com.talrolor.sms.channel.util;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.sgip.MessageHeader;

/**
 * SMGP MsgID (10 bytes) as 20 hex digits, and back.
 */
public class ChannelUtil {

	public static String formatMsgId(byte[] msgId) {
		return ReplyHandler.toHexString(msgId);
	}

	public static String msgIdToString(byte[] msgId) {
		return formatMsgId(msgId);
	}

	public static byte[] msgIdToBytes(String msgId) {
		// The result is always 10 bytes: longer input keeps its first 10, shorter input leaves the
		// tail zero, and a null parse leaves all 10 zero.
		byte[] ret = new byte[10];
		byte[] bytes = MessageHeader.hexToBytes(msgId);
		if (bytes != null) {
			System.arraycopy(bytes, 0, ret, 0, Math.min(bytes.length, 10));
		}
		return ret;
	}

	public static String toHexString(byte[] buff) {
		return ReplyHandler.toHexString(buff);
	}
}
