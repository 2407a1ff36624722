/*
 * Runnable that hands one uplink reply, already serialized as JSON, to a ReplyHandler together
 * with its channel id.
 */
package cn.com.talrolor.sms.channel.smpp.client;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//处理上行处理线程
class ReplyTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(ReportTask.class);
	private String channelId;
	private ReplyHandler replyQueue;
	private String replyJson;

	 public ReplyTask(ReplyHandler replyQueue,String channelId, String replyJson) {
		 this.channelId = channelId;
		 this.replyQueue = replyQueue;
		 this.replyJson = replyJson;
	 }

	 @Override
	 public void run() {			 
		 try {
			 	replyQueue.handleDeliver(replyJson,channelId);
			} catch (Exception e) {
				// The failure is not rethrown and the cause is not logged; only the JSON is
				// logged, and the reply is not retried here.
				log.error(replyJson);
			}
		 }
	}
