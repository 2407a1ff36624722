/*
 * Implements MqSender by pushing each JSON message onto a Redis list through JedisUtil.lpush,
 * using the topic as the list name. The tag and key arguments are ignored. Each method returns
 * true once the push returns, and false after logging any exception.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LpushSender implements MqSender{
    private static final Logger log = LoggerFactory.getLogger(LpushSender.class);

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static LpushSender instance = new LpushSender();
    
    /**
     * Read once at class load and used by sendWithTag, while sendDefault reads the property again
     * on each call.
     */
    private static String topic = ConfigUtil.getProperty("topic");
    
    public static LpushSender getInstance(){
        return instance;
    }

    private LpushSender(){
        log.info("SenderToMQ start succ");
    }
    
    
    public boolean sendDefault(String json) {
		try {
			long begin = System.currentTimeMillis();
            String topic = ConfigUtil.getProperty("topic");
			// Every method passes 0 as the first argument to JedisUtil.lpush; the returned len is
			// only logged.
			long len = JedisUtil.lpush(0,topic,json);
			long duration = System.currentTimeMillis() - begin;
			log.info(topic + "," + json + ",d:" + duration + ",len:" + len);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(json + "_" + e.getMessage(), e);
        }
		return false;
    }

    
    /**
     * topic is the list pushed to; tag is unused.
     */
    public boolean sendToTopic(String json,String topic,String tag) {
    	try {
    		long begin = System.currentTimeMillis();
    		long len = JedisUtil.lpush(0,topic,json);
    		long duration = System.currentTimeMillis() - begin;
    		log.info(topic + "," + json + ",d:" + duration + ",len:" + len);
    		return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		log.error("lpush_error_" + json + "_" + e.getMessage(), e);
    	}
    	return false;
    }


	public boolean sendWithTag(String json, String tag) {	
        try {
        	long begin = System.currentTimeMillis();
    		long len = JedisUtil.lpush(0,topic,json);
    		long duration = System.currentTimeMillis() - begin;
    		log.info(topic + "," + json + ",d:" + duration + ",len:" + len);
    		return true;
        } catch (Exception e) {
			e.printStackTrace();
			log.error(json + "_" + e.getMessage(), e);
        }
		return false;
	}

	@Override
	public boolean sendToTopicWithKey(String json, String topic, String tag,String key) {
		try {
			long len = JedisUtil.lpush(0,topic,json);
			log.info(topic + "," + json + ",len:" + len);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			log.error(json + "_" + e.getMessage(), e);
        }
		return false;
	}

}
