package cn.com.talrolor.sms.channel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUtil {

	private static Pattern sign = Pattern.compile("【[^【】]*】");

	/**
	 * The first 【…】 sign of the text with its brackets, or "" when it has none.
	 */
	public static String extractSign(String content) {
		Matcher m = sign.matcher(content);
		return m.find() ? m.group() : "";
	}
}
