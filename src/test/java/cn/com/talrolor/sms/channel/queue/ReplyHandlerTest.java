/*
 * Feeds ReplyHandler JSON DeliverReply objects built from raw UCS-2 parts with a concatenation
 * header. It then checks either the joined text on sms_reply or the expiry of the Redis counter
 * kept for an incomplete message. Each test takes a sender number from nanoTime, so parts from
 * different runs do not join.
 */
package cn.com.talrolor.sms.channel.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Uplink texts in several parts, as a channel's connection hands them to its ReplyHandler.
 */
public class ReplyHandlerTest {

	/**
	 * One handler for channel RH; the joined reply is expected to carry its 10690 as the prefix.
	 */
	private ReplyHandler handler = new ReplyHandler("RH", "10690", null);

	/**
	 * One UCS-2 part with the 05 00 03 header, from a user to an extended access number.
	 */
	private static String part(String from, int sn, int total, int index, String text) {
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// Six header bytes precede the text: byte 0 is 5, byte 1 stays 0, byte 2 is 3, then the
		// reference, total and index. For sn 7, total 2, index 1 the header is 05 00 03 07 02 01.
		byte[] content = new byte[6 + body.length];
		content[0] = 5;
		content[2] = 3;
		content[3] = (byte) sn;
		content[4] = (byte) total;
		content[5] = (byte) index;
		System.arraycopy(body, 0, content, 6, body.length);
		return JSON.toJSONString(new DeliverReply(from, content, "1069012", "1", "8"));
	}

	private static String from() {
		// Takes eight low digits from nanoTime; the add and second modulo keep them non-negative,
		// so a remainder of -5 becomes 99999995.
		return "139" + (System.nanoTime() % 100000000L + 100000000L) % 100000000L;
	}

	@Test
	public void aJoinedReplyCarriesTheAccessNumberAsShortOnesDo() throws Exception {
		String from = from();
		handler.handleDeliver(part(from, 7, 2, 1, from + " first "), "RH");
		handler.handleDeliver(part(from, 7, 2, 2, "second"), "RH");
		JSONObject reply = JSONObject.parseObject(TestGateway.awaitLine("sms_reply", from + " first second"));
		assertEquals("10690", reply.getString("prefix"));
	}

	@Test
	public void theCountOfALongReplyWhosePartIsLostExpires() throws Exception {
		String from = from();
		handler.handleDeliver(part(from, 8, 2, 1, "lost"), "RH");
		try (Jedis jedis = JedisUtil.getJedis()) {
			// The key joins cmpp_key, the sender, the destination 1069012, the reference 8 and an
			// underscore. A positive ttl means the key exists and has an expiry.
			assertTrue(jedis.ttl(ConfigUtil.getString("cmpp_key") + from + "1069012" + 8 + "_") > 0);
		}
	}
}
