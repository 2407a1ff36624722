/*
 * Null and zero-length strings count as empty; spaces do not.
 */
package cn.com.talrolor.sms.channel.util;

public class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
