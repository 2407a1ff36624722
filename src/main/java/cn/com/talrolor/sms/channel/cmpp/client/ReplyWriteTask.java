/*
 * Runnable that passes one reply JSON and its channel id to the ReplyHandler's handleDeliver, so
 * the hand-off can run on an executor thread.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import cn.com.talrolor.sms.channel.queue.ReplyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyWriteTask implements Runnable {
 
	private static final Logger log = LoggerFactory.getLogger(ReplyWriteTask.class);

	private String channelId;
	private ReplyHandler replyQueue;
	private String replyJson;
	
	public ReplyWriteTask(ReplyHandler replyQueue,String channelId,String replyJson) {
		this.channelId=channelId;
		this.replyQueue=replyQueue;
		this.replyJson=replyJson;
	}
	
	@Override
	public void run() {
		
		try {
			replyQueue.handleDeliver(replyJson,channelId);
		}catch(Exception e) {
			log.error(replyJson + "_" + e.getMessage(), e);
		}
		
		
	}

}
