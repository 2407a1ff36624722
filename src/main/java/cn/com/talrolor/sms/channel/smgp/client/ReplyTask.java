/*
 * Runs on a worker pool and hands one uplink reply, already serialized as JSON, to the
 * connection's ReplyHandler together with its channel id.
 */
package cn.com.talrolor.sms.channel.smgp.client;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReplyTask implements Runnable {
	private static final Logger log = LoggerFactory
			.getLogger(ReportTask.class);
	private String channelId;
	private ReplyHandler replyQueue;
	private String replyJson;

	public ReplyTask(ReplyHandler waitToWriteReplyRespQue, String channelId,
			String replyJson) {
		this.channelId = channelId;
		this.replyQueue = waitToWriteReplyRespQue;
		this.replyJson = replyJson;
	}

	@Override
	public void run() {
		try {
			/**
			 * 
			 * 推送
			 * 
			 */
			replyQueue.handleDeliver(replyJson, channelId);
		} catch (Exception e) {
			// Failures are not rethrown. Only the reply JSON is logged, without the exception,
			// under the ReportTask logger.
			log.error(replyJson);
		}
	}

}
