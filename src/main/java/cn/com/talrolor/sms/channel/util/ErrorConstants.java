package cn.com.talrolor.sms.channel.util;

/**
 * Tags in error log lines.
 */
public class ErrorConstants {

	public static final String SEND_FAIL = "SEND_FAIL";

	public static final String SEND_ERROR = "SEND_ERROR";

	public static final String ERROR_CODE = "ERROR_CODE";
}
