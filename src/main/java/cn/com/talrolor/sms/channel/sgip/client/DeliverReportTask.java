/*
 * Turns one delivery status into a JSON DeliverReport stamped with the current time. It counts the
 * status in Redis for the current second as a success or a failure, then hands the JSON and the
 * channel id to the report processor. It is meant to run on an executor. Any exception is
 * swallowed, and only the JSON built so far is logged.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeliverReportTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(DeliverReportTask.class);
	/**
	 * Shared and static; FastDateFormat is thread-safe, so concurrent tasks can use the same
	 * instance.
	 */
	public static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private DeliverReportProcessor reportQueue;
	private String channelId;
	private String mdn;
	private String callMdn;
	private String msgId;
	private String stat;

	public DeliverReportTask(DeliverReportProcessor waitToWriteReportQue, String channelId, String mdn, String callMdn,
			String msgId, String stat) {
		this.channelId = channelId;
		this.mdn = mdn;
		this.callMdn = callMdn;
		this.msgId = msgId;
		this.stat = stat;

		reportQueue = waitToWriteReportQue;
	}

	@Override
	public void run() {
		String reportJson = "";
		try {
			long begin = System.currentTimeMillis();

			DeliverReport deliverReport = new DeliverReport(0L, mdn, callMdn, msgId, stat);
			deliverReport.setAtime(dateFormat.format(new Date()));
			reportJson = JSON.toJSONString(deliverReport);

			recordDeliverStat(channelId, stat);
			reportQueue.onDeliverReport(reportJson, channelId);
			long duration1 = System.currentTimeMillis() - begin;
			log.info(reportJson + ",c:" + channelId + ",d:" + duration1);
		} catch (Exception e) {
			// The JSON is still empty if the failure happened before serialization.
			log.error(reportJson);
		}
	}

	// per-second success/failure counter, registered once for the speed statistics
	private void recordDeliverStat(String channelId, String stat) {
		long currentsecond = System.currentTimeMillis() / 1000;
		// Example: for channel c1 at epoch second 1000, the key is rs_c1_1000 when stat is
		// DELIVRD, and rf_c1_1000 otherwise.
		String key = "rs_" + channelId + "_" + currentsecond;
		if (!"DELIVRD".equals(stat)) {
			key = "rf_" + channelId + "_" + currentsecond;
		}
		long value = JedisUtil.incr(key);
		// Only the first increment in a given second sets the 180 s expiry and queues the key
		// name, so each key enters the list once.
		if (value == 1) {
			JedisUtil.expire(key, 180);
			JedisUtil.lpush("sms_channel_report_speed", key);
		}
	}

}
