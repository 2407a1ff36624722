/*
 * Returns a new parser for topic phonepool or updateChannel, and null for any other topic.
 */
package cn.com.talrolor.sms.channel.main;

public class ParserFactory {

	public static MessageParser createParser(String topic) {
		if ("phonepool".equals(topic)) {
			return new PhonePoolParser();
		}
		if ("updateChannel".equals(topic)) {
			return new ChannelUpdateHandler();
		}
		return null;
	}
	
}
