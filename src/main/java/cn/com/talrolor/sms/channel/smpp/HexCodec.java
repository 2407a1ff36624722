/*
 * Returns the hex text of a byte array, delegating to ReplyHandler.toHexString.
 */
package cn.com.talrolor.sms.channel.smpp;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;

public class HexCodec {

	public static String toHexString(byte[] buff) {
		return ReplyHandler.toHexString(buff);
	}
}
