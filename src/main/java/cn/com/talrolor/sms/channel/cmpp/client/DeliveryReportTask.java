/*
 * Turns one delivery report into a JSON string and hands it, with the connection's channel id, to
 * the connection's report queue through onDeliverReport. Before the hand-off, run counts the
 * report in a per-second Redis counter that is split by whether stat is DELIVRD. Any exception is
 * caught and logged with the channel id and whatever JSON was built.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import cn.com.talrolor.sms.channel.util.ByteUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryReportTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(DeliveryReportTask.class);
	/**
	 * FastDateFormat is thread-safe, so one static instance can serve every task thread.
	 */
	public static FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	private CmppConnection connection;
	private String mdn;
	private String callMdn;
	private byte[] msgId;
	private String stat;
	private static Map<String, AtomicInteger> speedCounters = new ConcurrentHashMap<>();
	
	private long lastsendsecond = 0l;

	public DeliveryReportTask(CmppConnection conn,String mdn,String callMdn,byte[] msgId,String stat) {
		this.connection = conn;
		this.mdn = mdn;
		this.callMdn = callMdn;
		this.msgId = msgId;
		this.stat = stat;
	}

	@Override
	public void run() {
		// Starts empty so the catch block can log it even when the failure comes before
		// serialisation.
		String reportJson="";
		
		try {
			long begin = System.currentTimeMillis();
			String channelId = connection.getChannelId();
			String msgID = ByteUtil.bytesToMsgId(msgId);

			JSONObject json = new JSONObject();
			String arrive_time = dateTimeFormat.format(new Date());
			json.put("sequenceNo", 0);
			json.put("destMdn", mdn);
			json.put("callMdn", callMdn);
			json.put("messageId", msgID);
			json.put("stat", stat);
			json.put("atime", arrive_time);
			
			reportJson = json.toJSONString();

			recordSpeed(channelId,stat);
			connection.getWaitToWriteReportQue().onDeliverReport(reportJson,channelId);

			// The timing line is produced only when debug logging is enabled.
			if (log.isDebugEnabled()) {
				long duration1 = System.currentTimeMillis() - begin;
				log.info(reportJson + ",c:" + channelId + ",d:" + duration1);
			}
		} catch (Exception e) {
			log.error("parserReport" + connection.getChannelId() + "_" + reportJson + "_" + e.getMessage(), e);
		}

	}
	
	/**
	 * 按秒统计通道状态报告的成功/失败数量
	 */
	private void recordSpeed(String channelId,String stat) {
		
		// Keys are bucketed by epoch second: channel c1 at second 1000 gives rs_c1_1000 for
		// DELIVRD and rf_c1_1000 for any other stat, including null.
		long currentsecond = System.currentTimeMillis()/1000;
		String key = "rs_"+channelId+"_"+currentsecond;
		if(!"DELIVRD".equals(stat)) {
			key = "rf_"+channelId+"_"+currentsecond;
		}
		
		long value = JedisUtil.incr(key);
		// Only the call that brings the counter to 1 sets the 180-second expiry and pushes the key
		// onto sms_channel_report_speed, so each second's key is listed once per channel and
		// status.
		if(value==1) {
			JedisUtil.expire(key, 180);
			JedisUtil.lpush("sms_channel_report_speed",new String[] {key});
		}else {
			log.info(key+":"+value);
		}
		
	}
	
}
