package cn.com.talrolor.sms.channel.util;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.sgip.MessageHeader;

public class ByteUtil {

	/**
	 * A CMPP Msg_Id (8 bytes) as its unsigned decimal value: the same text on the submit response
	 * and on the report.
	 */
	public static String toMsgIdString(byte[] msgId) {
		return ReplyHandler.toRadixString(msgId, 10);
	}

	public static String bytesToMsgId(byte[] msgId) {
		return toMsgIdString(msgId);
	}

	/**
	 * Four bytes big-endian from off.
	 */
	public static int readInt(byte[] buff, int off) {
		return (buff[off] & 0xFF) << 24 | (buff[off + 1] & 0xFF) << 16 | (buff[off + 2] & 0xFF) << 8 | (buff[off + 3] & 0xFF);
	}

	public static String toHexString(byte[] buff) {
		return ReplyHandler.toHexString(buff);
	}

	public static String bytesToString(byte[] buff) {
		return toHexString(buff);
	}

	public static byte[] toBytes(String hex) {
		return MessageHeader.hexToBytes(hex);
	}
}
