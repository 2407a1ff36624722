/*
 * Sends through the sender the factory returns and expects the line in the database 0 list named
 * by the topic, where rpop reads it back.
 */
package cn.com.talrolor.sms.channel.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import org.junit.Test;

public class LpushSenderTest {

	@Test
	public void pushesTheLineOntoTheTopicListInDb0() {
		String topic = "lpush_test_" + System.nanoTime();
		assertTrue(MqSenderFactory.getSender().sendToTopic("line1", topic, "submit"));
		assertEquals("line1", JedisUtil.rpop(0, topic));
	}
}
