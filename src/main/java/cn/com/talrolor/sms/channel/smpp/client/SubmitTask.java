/*
 * Runnable that packs one submit response into JSON with seqId, msgId, channelId and result, then
 * routes it. Result code 8 with overspeed resend enabled goes to a per-channel Redis list, and
 * everything else goes to the connection's submit response queue.
 */
package cn.com.talrolor.sms.channel.smpp.client;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubmitTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(SubmitTask.class);
	private SmppConnection connection;
	private String seqId;
	private long resultCode;
	private String msgId;

	public SubmitTask(SmppConnection conn, String seqId, long result,
			String msgID) {
		this.connection = conn;
		this.seqId = seqId;
		this.resultCode = result;
		this.msgId = msgID;
	}

	@Override
	public void run() {
		JSONObject json = new JSONObject();
		try {
			long begin = System.currentTimeMillis();
			String channelId = connection.getChannelId();
			json.put("seqId", seqId);
			json.put("msgId", msgId);
			json.put("channelId", connection.getChannelId());
			json.put("result", String.valueOf(resultCode));
			String json_str = json.toJSONString();
			long mqlen = 0;
			try {
				// Resend is on unless overspeed_resend is exactly "0"; the push also decrements
				// the connection's window counter by one.
				if (resultCode == 8 && !"0".equals(connection.getConnParam().getOverspeed_resend())){
					mqlen = JedisUtil.lpush(0, "speed_sms_submit_"+ channelId, json_str);
					connection.getWindowLock().decrementAndGet();
				}
				else{
					connection.getWaitToWriteSubmitRespQue().handleSubmitResponse(json_str);
				}
			} catch (Exception e) {
				log.error(json_str+"_"+e.getMessage(),e);
				// If either route throws, the JSON is written through the submit response writer
				// instead.
				connection.getSubmitRespWriter().write(json_str);
			}
			long duration = System.currentTimeMillis() - begin;
			// mqlen holds the value returned by lpush and stays 0 on the queue path.
			log.info(json_str + ",d:" + duration+",len:"+mqlen);
		} catch (Exception e) {
			log.error(json.toJSONString(), e);
		}
	}
}
