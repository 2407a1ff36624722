/*
 * Static, class-wide counters that supply SMPP sequence numbers and short hex ids built from the
 * current hour, minute and a six-digit counter.
 */
package cn.com.talrolor.sms.channel.smpp;

import java.util.Calendar;

public class SmppIdGenerator {

	private static int sequenceNumber = 1;

	private static int autoIncrementCounter = 100000;

	/**
	 * Returns 1 up to Integer.MAX_VALUE - 1, then starts again at 1, so results stay positive;
	 * synchronized so concurrent callers get distinct values.
	 */
	public static synchronized int nextSequenceNumber() {
		if (sequenceNumber == Integer.MAX_VALUE) {
			sequenceNumber = 1;
		}
		return sequenceNumber++;
	}

	/**
	 * Cycles through 100000..999999, so the counter always has six digits.
	 */
	private static synchronized int nextAutoIncrement() {
		if (autoIncrementCounter > 999999) {
			autoIncrementCounter = 100000;
		}
		return autoIncrementCounter++;
	}

	/**
	 * At 09:05 with counter 100000 the text is 0905100000, which parses to 905100000 and returns
	 * 35f2bae0; values reach 2359999999, beyond int.
	 */
	public static String generateId() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		String hourText = padTo(String.valueOf(hour), 2);
		String minText = padTo(String.valueOf(min), 2);
		int autoIncrement = nextAutoIncrement();
		StringBuffer builder = new StringBuffer();
		builder.append(hourText).append(minText).append(autoIncrement);
		long value = Long.valueOf(builder.toString());
		System.out.println(value);
		return Long.toHexString(value);
	}

	/**
	 * Keeps the last len characters of a longer value and left-pads a shorter one with zeros, so 7
	 * becomes 07; null comes back unchanged.
	 */
	private static String padTo(String value, int len) {
		if (value != null) {
			if (value.length() > len) {
				value = value.substring(value.length() - len);
			} else {
				while (value.length() < len) {
					value = "0" + value;
				}
			}
		}
		return value;
	}
	public static void printGeneratedId(String[] args) {
		System.out.println(SmppIdGenerator.generateId());
	}
}
