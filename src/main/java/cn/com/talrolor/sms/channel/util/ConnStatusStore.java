/*
 * Records each channel id as up or down in one static map, so every instance shares the same
 * state, and the latest call for a channel wins.
 */
package cn.com.talrolor.sms.channel.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether each channel's last login succeeded. The protocols use other names for the same two
 * calls.
 */
public class ConnStatusStore {

	/**
	 * ConcurrentHashMap lets connection threads mark channels concurrently; it rejects a null
	 * channelId with NullPointerException.
	 */
	private static Map<String, Boolean> available = new ConcurrentHashMap<String, Boolean>();

	public void markUp(String channelId) {
		available.put(channelId, Boolean.TRUE);
	}

	public void markDown(String channelId) {
		available.put(channelId, Boolean.FALSE);
	}

	public void clearFailure(String channelId) {
		markUp(channelId);
	}

	public void recordFailure(String channelId) {
		markDown(channelId);
	}

	public void markAvailable(String channelId) {
		markUp(channelId);
	}

	public void markUnavailable(String channelId) {
		markDown(channelId);
	}

	public void markConnected(String channelId) {
		markUp(channelId);
	}

	public void markDisconnected(String channelId) {
		markDown(channelId);
	}
}
