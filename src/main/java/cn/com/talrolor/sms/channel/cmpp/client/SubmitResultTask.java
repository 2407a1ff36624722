/*
 * Turns one submit response (sequence id, message id bytes, result code) into JSON and routes it.
 * A result of 8 with overspeed_resend set to anything but "0" goes onto the Redis list
 * speed_sms_submit_<channelId>, and the connection's window counter is decremented. Every other
 * result goes to the submit-response queue. If that routing throws, the JSON is written through
 * the connection's submit-response writer instead.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import cn.com.talrolor.sms.channel.util.ByteUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitResultTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(SubmitResultTask.class);

	private CmppConnection connection;
	private String seqId;
	private long result;
	private byte[] msgId;
	
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");

	public SubmitResultTask(CmppConnection conn,String seqId,long result,byte[] msgId) {
		this.connection = conn;
		this.seqId = seqId;
		this.result = result;
		this.msgId = msgId;
	}

	@Override
	public void run() {
		JSONObject json = new JSONObject();
		try {
			long begin = System.currentTimeMillis();
			String msgID = ByteUtil.bytesToMsgId(msgId);
			String channelId = connection.getChannelId();
			
			json.put("seqId", seqId);
			json.put("msgId", msgID);
			json.put("channelId", connection.getChannelId());
			// The result code is stored as a string; for example, 8 becomes "8".
			json.put("result",String.valueOf(result));
			
			final String json_str = json.toJSONString();

			long mqlen = 0l;
			try {
				// Result 8 goes to the speed_sms_submit_<channelId> list, unless overspeed_resend
				// is "0". In that case the window counter is also decremented.
				if(result == 8 && !"0".equals(connection.getConnParam().getOverspeed_resend())) {
					
					mqlen = JedisUtil.lpush(0, "speed_sms_submit_" + channelId, new String[] {json_str});
					// This decrement happens right after the lpush in the same branch; the queue
					// branch does not touch the window counter.
					connection.getWindowLock().decrementAndGet();
				}else {
					connection.getWaitToWriteSubmitRespQue().handleSubmitResponse(json_str);
				}
			}catch(Exception e1) {
				log.error(json_str+"_"+e1.getMessage(),e1);
				// Fallback path: if the lpush or the queue hand-off failed, the writer still
				// receives the JSON. In the lpush case the window decrement may not have run.
				connection.getSubmitRespWriter().writeSubmitResp(json_str);
			}
			
			long duration = System.currentTimeMillis() - begin;
			if(log.isDebugEnabled()) {
				log.debug(json_str+",d:"+duration);
			}
		}catch(Exception e1) {
			// Logs the fields put so far, which may be none if the message id conversion failed.
			log.error(json.toJSONString() + "_" + e1.getMessage(), e1);
		}
		
	}

}
