/*
 * Returns the configured prefix followed by a counter that starts at 2 and wraps from 99999999 to
 * 1, parsed as an int, so the joined digits must fit an int.
 */
package cn.com.talrolor.sms.channel.cmpp;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

public class SerialNumberGenerator {

	private static String prefix = ConfigUtil.getProperty("prefix");
	private int counter = 1;
	
	public synchronized int nextNumber() {
		if (counter == 99999999) {
			counter = 1;
		} else {
			counter++;
		}
		
		return Integer.valueOf(prefix + counter);
	}
}
