/*
 * Runnable that passes one reply JSON and its channel id to ReplyHandler.handleDeliver, for use on
 * an executor.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReplyWriteTask implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(DeliverReportTask.class);

	private String channelId;
	private ReplyHandler replyQueue;
	private String replyJson;

	public ReplyWriteTask(ReplyHandler waitToWriteReplyRespQue, String channelId, String replyJson) {
		this.channelId = channelId;
		replyQueue = waitToWriteReplyRespQue;
		this.replyJson = replyJson;
	}

	@Override
	public void run() {
		try {

			replyQueue.handleDeliver(replyJson, channelId);
		} catch (Exception e) {
			log.error(replyJson);
		}

	}

}
