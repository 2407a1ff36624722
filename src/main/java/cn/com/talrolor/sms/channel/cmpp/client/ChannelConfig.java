/*
 * Holds channel settings as mutable static strings, read once from ConfigUtil when the class
 * loads, plus string defaults and a global stop flag that any code can set.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

public class ChannelConfig {
	public static  String errorSuffix = ConfigUtil.getString("error_suffix");
	public static  String resultSleepTime = ConfigUtil.getString("result_sleep_time");
	public static  String timeoutTime = ConfigUtil.getString("timeout_time");
	public static String defaultResultValue = "0";
	public static String sendSleepTime = ConfigUtil.getString("send_sleep_time");
	public static String defaultSendSleepTime = "5";
	public static boolean stop = false;
}
