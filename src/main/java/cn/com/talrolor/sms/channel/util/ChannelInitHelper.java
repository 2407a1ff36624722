/*
 * Holds one lazily created set of compiled carrier patterns. Every getInstance call goes through
 * the synchronized init, so concurrent first calls still create a single instance.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.regex.Pattern;

/**
 * Number ranges of the three carriers (China Mobile, China Unicom, China Telecom), optionally
 * with the 86 prefix.
 */
public class ChannelInitHelper {

	private static ChannelInitHelper instance;

	/**
	 * The three patterns share no three-digit prefix, so a number matches at most one; a match is
	 * 13 digits with the 86 prefix and 11 without it.
	 */
	private Pattern mobilePattern = Pattern.compile("^(86)?1(3[4-9]|4[78]|5[0-27-9]|65|7[28]|8[2-478]|9[578])\\d{8}$");
	private Pattern unicomPattern = Pattern.compile("^(86)?1(3[0-2]|4[56]|5[56]|6[67]|7[156]|8[56]|96)\\d{8}$");
	private Pattern telecomPattern = Pattern.compile("^(86)?1(33|49|53|62|7[347]|8[019]|9[0139])\\d{8}$");

	public static synchronized void init() {
		if (instance == null) {
			instance = new ChannelInitHelper();
		}
	}

	public static ChannelInitHelper getInstance() {
		init();
		return instance;
	}

	public Pattern getMobilePattern() {
		return mobilePattern;
	}

	public Pattern getUnicomPattern() {
		return unicomPattern;
	}

	public Pattern getTelecomPattern() {
		return telecomPattern;
	}
}
