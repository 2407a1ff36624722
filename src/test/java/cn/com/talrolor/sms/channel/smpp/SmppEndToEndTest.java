/*
 * Runs SMPP channels SP1 and SPW against the local SMS centre on port 2775. It checks bind status
 * keys, the answer to a send that cannot bind, short texts in Chinese and in ASCII, long texts in
 * parts, decoded uplink replies and the enquire_link on an idle link. It also checks rebinding
 * after a restart, and that removing a channel through updateChannel terminates its event loop
 * group.
 */
package cn.com.talrolor.sms.channel.smpp;

import static cn.com.talrolor.sms.channel.TestGateway.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.TestSmsc;
import cn.com.talrolor.sms.channel.smpp.client.SmppConnection;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.EventLoopGroup;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMPP 3.4 (channel SP1, and SPW with a wrong password) against the SMS centre stand-in.
 */
public class SmppEndToEndTest {

	@BeforeClass
	public static void start() throws Exception {
		TestGateway.start("SP1,127.0.0.1,2775,sp1,secret,10695,SMS,sp1,01,0,100,,1,34,5",
				"SPW,127.0.0.1,2775,spw,wrong,10696,SMS,spw,01,0,100,,1,34,5");
		TestGateway.awaitBound("SP1");
	}

	@Test
	public void bindClearsTheStatusKeyAndAWrongPasswordIsRetried() throws Exception {
		// No wait is needed here, because awaitBound in start has already seen SP1 bound.
		assertNull(JedisUtil.get("channel_conn_status_SP1"));
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_SPW") != null, 30000);
		// Deleting the key and seeing it set again shows that the failed bind is retried.
		JedisUtil.del("channel_conn_status_SPW");
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_SPW") != null, 30000);
		assertEquals(false, TestGateway.channel("SPW").getConnection().isBind());
	}

	@Test
	public void aSendThatCannotBindIsAnsweredWithItsSequenceAndItsCacheEntryDropped() throws Exception {
		String task = "t" + System.nanoTime();
		TestGateway.send("SPW", TestGateway.request(task, "13800000009", "no bind", 1));
		String submit = awaitLine("sms_submit", "TASKID=" + task);
		// With no bind, the submit line uses the sequence number as the message id. The request
		// cached in database 5 under smt_SPW_ plus that number must be gone.
		String seq = TestGateway.field(submit, "SEQUENCENO");
		assertEquals(seq, TestGateway.field(submit, "MESSAGEID"));
		assertNull(JedisUtil.getObject(5, "smt_SPW_" + seq));
	}

	@Test
	public void chineseAndEnglishShortTextsGiveSubmitLinesAndReports() throws Exception {
		TestGateway.sendAndAwaitReports("SP1", "13800000001", "验证码 1234", 1);
		TestGateway.sendAndAwaitReports("SP1", "13800000001", "Code 1234 @home_", 1);
	}

	@Test
	public void longTextGoesOutInPartsEachWithItsReport() throws Exception {
		TestGateway.sendAndAwaitReports("SP1", "13800000002", TestGateway.repeat('长', 100), 2);
	}

	@Test
	public void uplinkTextsReachSmsReplyDecoded() throws Exception {
		TestGateway.moAwaitReply("sp1", "10695");
	}

	@Test
	public void idleLinkStaysUpAndBindsAgainAfterARestart() throws Exception {
		SmppConnection conn = (SmppConnection) TestGateway.channel("SP1").getConnection();
		long used = conn.getLastUseDate();
		// the enquire_link goes out after 20 s idle (again 20 s after a rebind, if a restart comes between)
		TestGateway.await(() -> conn.getLastUseDate() > used, 45000);
		// The extra second gives the enquire_link response time to arrive before the
		// missed-heartbeat count is checked.
		Thread.sleep(1000);
		assertEquals(0, conn.getNoHeartbeatNum());
		TestSmsc.command("restart");
		TestGateway.await(() -> !TestGateway.channel("SP1").getConnection().isBind(), 10000);
		TestGateway.awaitBound("SP1");
		String task = "t" + System.nanoTime();
		TestGateway.send("SP1", TestGateway.request(task, "13800000003", "again", 1));
		awaitLine("sms_submit", "TASKID=" + task, "RESULT=0");
	}

	@Test
	public void aRemovedChannelEndsItsEventLoopThreads() throws Exception {
		TestGateway.start("SPR,127.0.0.1,2775,spr,secret,10697,SMS,spr,01,0,100,,1,34,5");
		TestGateway.awaitBound("SPR");
		// The group is read while SPR is still in the channel table; pushing rm for SPR onto
		// updateChannel must then terminate it within 20 s.
		EventLoopGroup group = ((SmppConnection) TestGateway.channel("SPR").getConnection()).getChannel().eventLoop().parent();
		JSONObject rm = new JSONObject();
		rm.put("opType", "rm");
		rm.put("channelId", "SPR");
		JedisUtil.lpush(0, "updateChannel", rm.toJSONString());
		TestGateway.await(group::isTerminated, 20000);
	}
}
