/*
 * Chooses the MqSender once and caches it: RocketMqSender when mq_type is "rocket", otherwise
 * LpushSender.
 */
package cn.com.talrolor.sms.channel.mq;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

public class MqSenderFactory {
	private static MqSender sender = null;

	public static MqSender getSender() {
		try {
			if(sender != null){
				return sender;
			}
			
			String mq_type = ConfigUtil.getProperty("mq_type");
			// If mq_type cannot be read and this throws, the exception is printed and the cached
			// value, possibly null, is returned.
			if(!mq_type.isEmpty() && "rocket".equals(mq_type) ){
				sender = RocketMqSender.getInstance();
			} else {
				sender = LpushSender.getInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sender;
	}

}
