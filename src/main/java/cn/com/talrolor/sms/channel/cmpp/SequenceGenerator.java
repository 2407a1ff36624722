/*
 * A singleton that hands out byte sequence numbers under a lock: 1 to 127, then through -128 up to
 * -1, then back to 0 and onward.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class SequenceGenerator {
	private static final SequenceGenerator instance = new SequenceGenerator();
	
	private byte seq = 0;
	
	public static SequenceGenerator getInstance() {
		return instance;
	}
	
	private SequenceGenerator() {
		
	}
	
	public synchronized byte nextSeq() {
		if (seq == (byte) 0xff) {
			seq = 0;
		} else {
			seq++;
		}
        return seq;
	}
}
