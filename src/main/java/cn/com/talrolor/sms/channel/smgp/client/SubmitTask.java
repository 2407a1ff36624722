/*
 * Handles one submit response. It builds a JSON record of the sequence id, the message id as hex,
 * the channel id and the result, then routes the record. If routing throws, the record goes to the
 * connection's submit-response file instead.
 */
package cn.com.talrolor.sms.channel.smgp.client;

import cn.com.talrolor.sms.channel.util.ChannelUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands one submit response on: an overspeed result (8) to the resend list when the channel
 * resends, any other to the submit queue.
 */
class SubmitTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(SubmitTask.class);
	private SmgpConnection connection;
	private String seqId;
	private long result;
	private byte[] msgId;

	public SubmitTask(SmgpConnection conn, String seqId, long result, byte[] msgId) {
		this.connection = conn;
		this.seqId = seqId;
		this.result = result;
		this.msgId = msgId;
	}

	@Override
	public void run() {
		JSONObject json = new JSONObject();
		try {
			String channelId = connection.getChannelId();
			json.put("seqId", seqId);
			json.put("msgId", ChannelUtil.formatMsgId(msgId));
			json.put("channelId", channelId);
			json.put("result", String.valueOf(result));
			String json_str = json.toJSONString();
			long mqlen = 0;
			try {
				// Any overspeed_resend value other than "0", including null, turns resending on; a
				// record queued for resend also frees one window slot by decrementing the window
				// lock.
				if (result == 8 && !"0".equals(connection.getConnParam().getOverspeed_resend())) {
					mqlen = JedisUtil.lpush(0, "speed_sms_submit_" + channelId, json_str);
					connection.getWindowLock().decrementAndGet();
				} else {
					connection.getSubmitRespQue().handleSubmitResponse(json_str);
				}
			} catch (Exception e) {
				log.error(json_str + "_" + e.getMessage(), e);
				// A failed push or handoff is written to the file, so the record outlives the
				// failure.
				connection.getSubmitRespWriter().write(json_str);
			}
			log.info(json_str + ",len:" + mqlen);
		} catch (Exception e) {
			log.error(json.toJSONString());
		}
	}
}
