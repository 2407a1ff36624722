/*
 * Handles one delivery report away from the network thread. It wraps the fields in a DeliverReport
 * stamped with the current time, counts it in a per-second Redis counter, then passes the JSON to
 * the connection's report queue.
 */
package cn.com.talrolor.sms.channel.smgp.client;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReportTask implements Runnable {

	private static final Logger log = LoggerFactory
			.getLogger(ReportTask.class);

	/**
	 * One instance is shared by all tasks. FastDateFormat is thread-safe, so concurrent workers
	 * can use it.
	 */
	public static FastDateFormat dateFormat = FastDateFormat
			.getInstance("yyyyMMddHHmmss");

	private SmgpConnection connection;
	private String channelId;
	private String mdn;
	private String callMdn;
	private String msgId;
	private String stat;

	public ReportTask(SmgpConnection conn,
			String channelId, String mdn, String callMdn, String msgId,
			String stat) {
		this.connection = conn;
		this.channelId = channelId;
		this.mdn = mdn;
		this.callMdn = callMdn;
		this.msgId = msgId;
		this.stat = stat;
	}

	@Override
	public void run() {
		String reportJson = "";
		try {
			long begin = System.currentTimeMillis();

			DeliverReport deliverReport = new DeliverReport(0L, mdn, callMdn,
					msgId, stat);
			String arrive_time = dateFormat.format(new Date());
			deliverReport.setAtime(arrive_time);
			reportJson = JSON.toJSONString(deliverReport);
			countReport(channelId, stat);
			connection.getReportQue().onDeliverReport(reportJson,channelId);
			
			long duration = System.currentTimeMillis() - begin;
			log.info(reportJson + ",c:" + channelId + ",d:" + duration);

		} catch (Exception e) {
			// reportJson is still empty if the failure came before serialization.
			log.error(reportJson);
		}
	}

	private void countReport(String channelId, String stat) { 
		long currentsecond = System.currentTimeMillis() / 1000;
		// A stat of exactly "DELIVRD" counts under rs_, and anything else under rf_. Channel c1 at
		// epoch second 1000 gives "rs_c1_1000".
		String key = "rs_" + channelId + "_" + currentsecond;
		if (!"DELIVRD".equals(stat)) {
			key = "rf_" + channelId + "_" + currentsecond;
		}
		long value = JedisUtil.incr(key);
		// Only the first increment in a second sets the 180-second expiry and pushes the key onto
		// sms_channel_report_speed, so each key enters that list once.
		if (value == 1) {
			JedisUtil.expire(key, 3 * 60);
			JedisUtil.lpush("sms_channel_report_speed", key);
		}
	}
}
