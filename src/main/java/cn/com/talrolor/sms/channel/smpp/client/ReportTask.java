/*
 * Runnable that turns one parsed delivery report into a DeliverReport, serializes it with fastjson
 * and hands it to the connection's report queue, then logs the JSON, channel id and elapsed
 * milliseconds.
 */
package cn.com.talrolor.sms.channel.smpp.client;

import cn.com.talrolor.sms.channel.bo.DeliverReport;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//处理状态报告的线程
class ReportTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(ReportTask.class);
	/**
	 * FastDateFormat is thread-safe, so one static instance serves all worker threads.
	 */
	public static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
	 private String channelId;
	 private String mdn;
	 private String callMdn;
	 private String msgId;
	 private String stat;
	 private SmppConnection connection;
	 private String source;

	 public ReportTask(SmppConnection connection,String channelId, String mdn,String callMdn,String msgId,String stat,String source) {
		 this.channelId = channelId;
		 this.connection = connection ;
		 this.mdn = mdn;
		 this.callMdn = callMdn;
		 this.msgId = msgId;
		 this.stat = stat;
		 this.source = source;
	 }

	 @Override
	 public void run() {		
		 String reportJson = "";
	 				
		 try {
			 long begin = System.currentTimeMillis();
			 DeliverReport deliverReport = new DeliverReport(0L,mdn,callMdn,msgId,stat);
			 // The arrival time is taken when the worker runs, not when the PDU arrived, so time
			 // spent waiting in the work queue shifts it.
			 String arrive_time = dateFormat.format(new Date());
			 deliverReport.setAtime(arrive_time);
			 deliverReport.setSource(source);

			 reportJson = JSON.toJSONString(deliverReport);

			 connection.getWaitToWriteReportQue().onDeliverReport(reportJson,channelId);

			 long duration = System.currentTimeMillis() - begin;
			 log.info(reportJson+",c:" + channelId+",d:"+duration);
			} catch (Exception e) {
				// If the failure happens before serialization, reportJson is still the empty
				// string.
				log.error(reportJson);
			}
		 }
	}
