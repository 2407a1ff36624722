package cn.com.talrolor.sms.channel.util;

import java.nio.charset.Charset;

public class MsgCharsetUtil {

	private static Charset gsm = new GsmCharsetProvider().charsetForName("X-Gsm7Bit");

	/**
	 * True when every character of the text is in the GSM 7-bit alphabet.
	 */
	public static boolean isEnglish(String content) {
		return gsm.newEncoder().canEncode(content);
	}
}
