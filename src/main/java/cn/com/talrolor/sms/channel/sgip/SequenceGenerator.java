/*
 * Supplies the three header sequence parts: a configured node number, an MMddHHmmss timestamp and
 * a synchronized counter.
 */
package cn.com.talrolor.sms.channel.sgip;

import java.util.Date;

import cn.com.talrolor.sms.channel.util.ConfigUtil;
import org.apache.commons.lang.time.FastDateFormat;

public class SequenceGenerator {


	private static SequenceGenerator instance = null;

	/**
	 * Read from the configuration key "code", with 1 passed as the default.
	 */
	public long seqnum = ConfigUtil.getInteger("code", 1).intValue();

	public static FastDateFormat dateFormat = FastDateFormat
			.getInstance("MMddHHmmss");

	public static synchronized SequenceGenerator getInstance() {
		if (instance == null) {
			instance = new SequenceGenerator();
		}
		return instance;
	}

	private long sequence = 0;

	public long getSeqnum() {
		return seqnum;
	}

	public static long currentTimestamp() {
		// At most ten digits, so even the largest value, 1231235959, fits a four-byte field; a
		// month with a leading zero loses that digit when parsed.
		return Long.parseLong(dateFormat.format(new Date()));
	}

	public synchronized long nextSequence() {

		// The counter starts at 0, so the first call returns 1.
		if (sequence == -1) {
			sequence = 0;
		} else {
			sequence += 1;
		}

		return sequence;
	}
	public void setSeqnum(long seqnum) {
		this.seqnum = seqnum;
	}

}
