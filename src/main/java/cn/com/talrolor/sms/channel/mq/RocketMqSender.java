/*
 * Implements MqSender on a RocketMQ producer in group sms_channel. The producer is set up from the
 * name_server and producer_Instance properties when the class loads, and set up again on the next
 * send if that failed. sendToTopic sends asynchronously. A message that fails at once or in its
 * callback is written to the fail_path/arrive writer for topics containing sms_report, or the
 * fail_path/submit writer for topics containing sms_submit. sendDefault and sendWithTag route
 * through sendToTopic with the configured topic. sendToTopicWithKey sends synchronously and
 * reports success only for SEND_OK.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.FailLogWriter;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMqSender implements MqSender{
    private static final Logger log = LoggerFactory.getLogger(RocketMqSender.class);

    /**
     * volatile so a producer created by initProducer in one thread is seen by senders in other
     * threads.
     */
    private volatile DefaultMQProducer producer;

    private static RocketMqSender instance = new RocketMqSender();
    
    private static String failPath = ConfigUtil.getProperty("fail_path")+"/arrive";
    private static FailLogWriter failWriter = new FailLogWriter(failPath,"arrive_f_",".txt","yyyyMMdd");
    
    private static String submitFailPath = ConfigUtil.getProperty("fail_path")+"/submit";
    private static FailLogWriter submitFailWriter = new FailLogWriter(submitFailPath,"submit_f_",".txt","yyyyMMddHHmm");
    
    public static RocketMqSender getInstance(){
        return instance;
    }

    private RocketMqSender(){
        initProducer();

        log.info("SenderToMQ start succ");
    }

    /**
     * A producer that fails to start is dropped, so the next send starts one again.
     */
    private synchronized void initProducer(){
        // Returns at once if a producer exists; being synchronized, the constructor and the lazy
        // calls in the send methods start at most one at a time.
        if(producer != null){
            return;
        }
        try {
        	  producer = new DefaultMQProducer("sms_channel");
              producer.setNamesrvAddr(ConfigUtil.getProperty("name_server"));
              producer.setInstanceName(ConfigUtil.getProperty("producer_Instance"));
              // Heartbeat every 60000 ms, and a maximum message size of 1024*1024*2 bytes, which
              // is 2 MB.
              producer.setHeartbeatBrokerInterval(60000);
              producer.setMaxMessageSize(1024*1024*2);
              producer.start();
            log.info("initConnect succ");
        } catch (Exception e) {
            e.printStackTrace();
            producer = null;
        }
    }
    
    
    /**
     * Reads tag and topic from configuration on every call.
     */
    public boolean sendDefault(String json) {
    	String tag = ConfigUtil.getProperty("tag");
    	String topic = ConfigUtil.getProperty("topic");
    	return sendToTopic(json,topic,tag);
    }

    
    @Override
    public boolean sendToTopic(String json,String topic,String tag){
        try {
        	
        	 // getBytes() uses the platform default charset, so how non-ASCII text is encoded
        	 // depends on the JVM setting.
        	 Message msg = new Message(topic, tag, json.getBytes());
        	 // Final copies so the anonymous callback below can capture them.
        	 final String json_msg = json;
        	 final String topic1 = topic;
        	 final long begin = System.currentTimeMillis();
            // Asynchronous: the method returns true once the message is handed over, and also
            // after the catch below. A send that fails at once or later goes to the fail file.
            if(producer == null){
                initProducer();
            }
            producer.send(msg, new SendCallback() {
				
				@Override
				public void onSuccess(SendResult sendResult) {
					long duration = System.currentTimeMillis() - begin;
					log.info(topic1 + "," + json_msg+ "(" + duration + "ms)");
				}
				
				@Override
				public void onException(Throwable e) {
					log.error(topic1 + ",json_not_send:"  + json_msg);
					writeFail(topic1, json_msg);
				}
			});	
        } catch (Exception e) {
        	log.warn("Exception:" + e.getMessage(), e);
            log.error("json_not_send:"  + json);
            writeFail(topic, json);
        }
    	return true;
    }

    private static void writeFail(String topic, String json) {
		// A topic matching neither substring is not recorded anywhere; a topic containing both
		// goes to the arrive writer.
		if(topic != null && topic.contains("sms_report")){
			failWriter.write(json);
		} else if(topic != null && topic.contains("sms_submit")){
			submitFailWriter.write(json);
		}
    }
	
	@Override
	public boolean sendToTopicWithKey(String json,String topic,String tag,String key){
        try {
            Message msg = new Message(topic, tag, key, json.getBytes());
            if(producer == null){
                initProducer();
            }
            SendResult sr = producer.send(msg);
            String result = sr.getSendStatus().toString();
            log.info(topic+"," + json + ",result:"+result);
            // Any status other than SEND_OK yields false.
            if(!"SEND_OK".equals(result) ) {
            	return false;
            } else {
            	return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("Exception:" +e);
            log.warn("json not send:" + json);
        }
        return false;
    }
	
	public void close(){
		producer.shutdown();
	}

	/**
	 * Only the tag comes from the caller; the topic is the configured one.
	 */
	public boolean sendWithTag(String json, String tag) {	
    	String topic = ConfigUtil.getProperty("topic");
    	return sendToTopic(json,topic,tag);
	}
	

}
