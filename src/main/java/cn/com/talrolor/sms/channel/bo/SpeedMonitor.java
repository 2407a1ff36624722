/*
 * Pairs an AtomicInteger counter, created at zero, with a long last-send value starting at 0;
 * setAtmi swaps the counter object itself.
 */
package cn.com.talrolor.sms.channel.bo;

import java.util.concurrent.atomic.AtomicInteger;

public class SpeedMonitor {
	private AtomicInteger atmi =  new AtomicInteger();
	private long lastsendsecond = 0;
	public AtomicInteger getAtmi() {
		return atmi;
	}
	public void setAtmi(AtomicInteger atmi) {
		this.atmi = atmi;
	}
	public long getLastsendsecond() {
		return lastsendsecond;
	}
	public void setLastsendsecond(long lastsendsecond) {
		this.lastsendsecond = lastsendsecond;
	}
	
}
