/*
 * Polls one Redis list, named by the topic, on a background thread that the constructor starts,
 * and passes each popped message to the parser ParserFactory built for that topic. The thread
 * drains the list while llen reports entries, then sleeps 300 ms, and loops until close sets the
 * volatile stop flag, which is checked before every pop. Errors are logged and the loop carries on
 * after a pause.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.main.MessageParser;
import cn.com.talrolor.sms.channel.main.ParserFactory;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis队列消费类
 * 
 *
 */
public class MessageQueueConsumer{
	
	private final static Logger log = LoggerFactory.getLogger(MessageQueueConsumer.class);

	protected volatile boolean stop = false;

	private MessageParser dispatcher = null;
	
	private String topic;
	
	private QueuePoller poller;
	public MessageQueueConsumer(String topic) {
		this.topic = topic;
		dispatcher = ParserFactory.createParser(topic);
		poller = new QueuePoller();
		poller.start();
	}
	
	public class QueuePoller extends Thread {

		@Override
		public void run() {
			while(!stop){
				try {
					Long len = JedisUtil.llen(0,topic);
					// len is read again after each pop, so messages pushed during a pass are
					// drained in the same pass; a null or empty pop is skipped without parsing.
					while(!stop && len>0){
						long b1 = System.currentTimeMillis();
						String msgs = JedisUtil.rpop(0, topic);	
						long d = System.currentTimeMillis()-b1; // for monitor
						if(msgs!=null && !"".equals(msgs)){
							dispatcher.parseLine(msgs);
							long d1 = System.currentTimeMillis()-b1-d; // for monitor
							log.info(msgs+",d="+d+",d1="+d1+","+ topic +",len="+len);
						}
						len = JedisUtil.llen(0,topic);
					}
					Thread.sleep(300);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// If Redis refuses reads, the thread waits one minute before it tries again; after
					// any other error it waits the usual 300 ms.
					if(e.getMessage()!=null && e.getMessage().contains("NOREAD You can't read against a non-read redis")){
						try {
							Thread.sleep(1000*60);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else{
						try {
							Thread.sleep(300);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	public void close(){
		this.stop=true;
	}
}
