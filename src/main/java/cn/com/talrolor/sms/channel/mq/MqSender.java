/*
 * Contract for sending a message string to a topic, with an optional tag and key, reporting
 * success as a boolean.
 */
package cn.com.talrolor.sms.channel.mq;

public interface MqSender {

    public boolean sendToTopic(String msg,String topic,String tag);
    
    public boolean sendToTopicWithKey(String msg,String topic,String tag,String key);

	public boolean sendWithTag(String msg, String tag);
	
	public boolean sendDefault(String msg );

}
