/*
 * Drives channel changes the way outside systems do, by pushing JSON onto Redis lists in database
 * 0: updateChannel with opType, channel_cmd with type, and phonepool with optype. It then waits on
 * the gateway's channel registry and on sms_submit lines. Channel P1 is started once for the class
 * and named in the phone pool file. A working send path shows as a RESULT=0 submit line for a
 * fresh task id, and a refusal as RESULT=96.
 */
package cn.com.talrolor.sms.channel.main;

import static cn.com.talrolor.sms.channel.TestGateway.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.cmpp.client.CmppConnection;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channel changes through updateChannel and channel_cmd, and the number pool through phonepool.
 */
public class ChannelChangeTest {

	private static String line(String id, String login, String speed) {
		return id + ",127.0.0.1,7890," + login + ",secret,10690,SMS," + login + ",01,0," + speed + ",,1,32,2";
	}

	@BeforeClass
	public static void start() throws Exception {
		// The pool file names P1 before start, and the reload after start makes the loader read
		// it.
		TestGateway.write("phone_pool_channel/phone_pool", "channlId=P1");
		TestGateway.start(line("P1", "p1", "100"));
		PhonePoolChannelLoader.getInstance().reload();
	}

	private static void update(String opType, ConnectionParameter param) {
		// The parameter bean is turned into JSON field by field and opType is added, so the
		// gateway gets the same fields that createParam produced.
		JSONObject json = (JSONObject) JSONObject.toJSON(param);
		json.put("opType", opType);
		JedisUtil.lpush(0, "updateChannel", json.toJSONString());
	}

	/**
	 * Sends empty content as one part; success is a submit line for the fresh task with RESULT=0.
	 */
	private static void sendsThrough(String channelId) throws Exception {
		String task = "t" + System.nanoTime();
		TestGateway.send(channelId, TestGateway.request(task, "13800000021", "", 1));
		awaitLine("sms_submit", "TASKID=" + task, "RESULT=0");
	}

	@Test
	public void updateChannelAddsUpdatesReplacesAndRemoves() throws Exception {
		InitAndUpdateConnection init = new InitAndUpdateConnection();
		update("add", init.createParam(line("U1", "u1", "100")));
		TestGateway.await(() -> TestGateway.channel("U1") != null && InitAndUpdateConnection.status("U1"), 30000);
		sendsThrough("U1");

		WaitToSendQue queue = TestGateway.channel("U1");
		ConnectionParameter faster = init.createParam(line("U1", "u1", "120"));
		// A speed change on the same login must keep the same queue object, as assertSame checks
		// below.
		faster.setSrc_note_id("2");
		update("update", faster);
		TestGateway.await(() -> "120".equals(TestGateway.channel("U1").getConnectionParam().getSendSpeed()), 10000);
		assertSame(queue, TestGateway.channel("U1"));
		assertEquals("120", ((CmppConnection) queue.getConnection()).getConnParam().getSendSpeed());
		sendsThrough("U1");

		// A login change must replace the queue, so the test waits for a different instance that
		// has logged in.
		update("update", init.createParam(line("U1", "u1b", "120")));
		TestGateway.await(() -> TestGateway.channel("U1") != queue && InitAndUpdateConnection.status("U1"), 30000);
		assertEquals("u1b", TestGateway.channel("U1").getConnectionParam().getLogin());
		sendsThrough("U1");

		CmppConnection last = (CmppConnection) TestGateway.channel("U1").getConnection();
		JSONObject rm = new JSONObject();
		rm.put("opType", "rm");
		rm.put("channelId", "U1");
		JedisUtil.lpush(0, "updateChannel", rm.toJSONString());
		TestGateway.await(() -> TestGateway.channel("U1") == null, 10000);
		assertTrue(last.isStop());
		// A send to the removed channel stays on pm_U1 in database 3; after 1.5 s exactly one
		// entry is left, and it is deleted so later runs start empty.
		TestGateway.send("U1", TestGateway.request("t" + System.nanoTime(), "13800000021", "", 1));
		Thread.sleep(1500);
		assertEquals(Long.valueOf(1), JedisUtil.llen(3, "pm_U1"));
		JedisUtil.del(3, "pm_U1");
	}

	@Test
	public void channelCmdAddsAndRemovesChannels() throws Exception {
		JSONObject add = new JSONObject();
		add.put("type", "add");
		add.put("param", new InitAndUpdateConnection().createParam(line("K1", "k1", "100")));
		JedisUtil.lpush(0, "channel_cmd", add.toJSONString());
		TestGateway.await(() -> TestGateway.channel("K1") != null && InitAndUpdateConnection.status("K1"), 30000);
		sendsThrough("K1");

		JSONObject rm = new JSONObject();
		rm.put("type", "rm");
		rm.put("channelId", "K1");
		JedisUtil.lpush(0, "channel_cmd", rm.toJSONString());
		TestGateway.await(() -> TestGateway.channel("K1") == null, 10000);
	}

	@Test
	public void channelCmdGoesOnAfterACommandThatIsNotJson() throws Exception {
		// The non-JSON entry goes first, and K2 being added afterwards shows the command reader
		// survived it.
		JedisUtil.lpush(0, "channel_cmd", "not json");
		JSONObject add = new JSONObject();
		add.put("type", "add");
		add.put("param", new InitAndUpdateConnection().createParam(line("K2", "k2", "100")));
		JedisUtil.lpush(0, "channel_cmd", add.toJSONString());
		TestGateway.await(() -> TestGateway.channel("K2") != null, 30000);
	}

	@Test
	public void poolChannelTakesItsCallerFromThePoolWithinLimits() throws Exception {
		// The number is built from the clock, so pool counters left by earlier runs do not apply
		// to it.
		String phone = "1064" + (System.nanoTime() % 100000000L);
		JSONObject add = new JSONObject();
		add.put("optype", "add");
		add.put("phone", phone);
		add.put("gid", "1");
		add.put("city", "bj");
		add.put("otype", "1");
		JedisUtil.lpush(0, "phonepool", add.toJSONString());
		// The phonepool entry is read asynchronously, so the test waits a fixed second before
		// sending.
		Thread.sleep(1000);

		// Two parts count 2 against the number, and the hourly counter expires.
		String task = "t" + System.nanoTime();
		TestGateway.send("P1", TestGateway.request(task, "13800000022", TestGateway.repeat('池', 80), 2));
		assertTrue(awaitLine("sms_submit", "TASKID=" + task, "RESULT=0").contains("CALLMDN=" + phone));
		assertTrue(JedisUtil.getJedis().ttl("loopmdn_1_hour_" + phone) > 0);

		// At the daily limit the number is not given, and the request is recorded as 96.
		JedisUtil.set("loopmdn_limit_num", "2");
		try {
			String limited = "t" + System.nanoTime();
			TestGateway.send("P1", TestGateway.request(limited, "13800000022", "limit", 1));
			awaitLine("sms_submit", "TASKID=" + limited, "RESULT=96");
		} finally {
			JedisUtil.del("loopmdn_limit_num");
		}

		// A failed report past loopmdn_error_num puts the number on loop_black_mdn.
		JedisUtil.set("loopmdn_error_num", "1");
		try {
			JSONObject report = new JSONObject();
			report.put("messageId", "m" + System.nanoTime());
			report.put("stat", "UNDELIV");
			report.put("destMdn", "13800000022");
			report.put("callMdn", phone);
			((CmppConnection) TestGateway.channel("P1").getConnection()).getWaitToWriteReportQue().onDeliverReport(report.toJSONString(), "P1");
			assertTrue(JedisUtil.getJedis().lrange("loop_black_mdn", 0, -1).contains(phone));
		} finally {
			JedisUtil.del("loopmdn_error_num");
		}
		// With the number blacklisted, this request is also refused with 96.
		String after = "t" + System.nanoTime();
		TestGateway.send("P1", TestGateway.request(after, "13800000022", "none left", 1));
		awaitLine("sms_submit", "TASKID=" + after, "RESULT=96");
	}
}
