/*
 * One shared, thread-safe formatter for 14-digit timestamps running from year to second.
 */
package cn.com.talrolor.sms.channel.util;

import org.apache.commons.lang.time.FastDateFormat;

public class DateUtil {

	public static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
}
