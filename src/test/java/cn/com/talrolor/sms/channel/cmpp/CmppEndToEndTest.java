package cn.com.talrolor.sms.channel.cmpp;

import static cn.com.talrolor.sms.channel.TestGateway.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.TestSmsc;
import cn.com.talrolor.sms.channel.cmpp.client.CmppConnection;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CMPP 2.0 (channel C2) and 3.0 (channel C3) against the SMS centre stand-in.
 */
public class CmppEndToEndTest {

	@BeforeClass
	public static void start() throws Exception {
		// Fields are comma-separated with the channel id first; C2 and C3 differ in login, service
		// code and the 32 or 48 field, and CW has a different password.
		TestGateway.start("C2,127.0.0.1,7890,c2,secret,10690,SMS,c2,01,0,100,,1,32,2",
				"C3,127.0.0.1,7890,c3,secret,10691,SMS,c3,01,0,100,,1,48,2",
				"CW,127.0.0.1,7890,cw,wrong,10692,SMS,cw,01,0,100,,1,32,2");
		TestGateway.awaitBound("C2");
		TestGateway.awaitBound("C3");
	}

	@Test
	public void loginClearsTheStatusKeyAndAWrongPasswordLeavesIt() throws Exception {
		assertNull(JedisUtil.get("channel_conn_status_C2"));
		assertNull(JedisUtil.get("channel_conn_status_C3"));
		// CW's status key is awaited rather than asserted at once, because its failed login may
		// still be under way.
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_CW") != null, 30000);
		assertEquals(false, TestGateway.channel("CW").getConnection().isBind());
	}

	@Test
	public void shortTextGivesSubmitLineAndReport() throws Exception {
		TestGateway.sendAndAwaitReports("C2", "13800000001", "验证码 1234", 1);
		TestGateway.sendAndAwaitReports("C3", "13800000001", "验证码 1234", 1);
	}

	@Test
	public void longTextGoesOutInPartsEachWithItsReport() throws Exception {
		TestGateway.sendAndAwaitReports("C3", "13800000002", TestGateway.repeat('长', 100), 2);
	}

	@Test
	public void uplinkTextsReachSmsReplyDecoded() throws Exception {
		TestGateway.moAwaitReply("c2", "10690");
		TestGateway.moAwaitReply("c3", "10691");
	}

	@Test
	public void idleLinkStaysUpAndLogsInAgainAfterARestart() throws Exception {
		CmppConnection conn = (CmppConnection) TestGateway.channel("C2").getConnection();
		long used = conn.getLastUseTime();
		// after 10 s idle an active test goes out, and its response clears the count
		TestGateway.await(() -> conn.getLastUseTime() > used, 30000);
		TestGateway.await(() -> conn.getNoHeartbeatNum() == 0, 5000);
		TestSmsc.command("restart");
		// Waiting for unbound before awaiting bound again makes the later bind a fresh login after
		// the restart, not the old session.
		TestGateway.await(() -> !TestGateway.channel("C2").getConnection().isBind(), 10000);
		TestGateway.awaitBound("C2");
		String task = "t" + System.nanoTime();
		TestGateway.send("C2", TestGateway.request(task, "13800000003", "again", 1));
		awaitLine("sms_submit", "TASKID=" + task, "RESULT=0");
	}

	@Test
	public void removingAChannelStopsItsConnectionThreads() throws Exception {
		TestGateway.start("CX,127.0.0.1,7890,cx,secret,10693,SMS,cx,01,0,100,,1,32,2");
		TestGateway.awaitBound("CX");
		CmppConnection conn = (CmppConnection) TestGateway.channel("CX").getConnection();
		JSONObject rm = new JSONObject();
		rm.put("type", "rm");
		rm.put("channelId", "CX");
		JedisUtil.lpush(0, "channel_cmd", rm.toJSONString());
		// Removal is seen through the Netty channel's event loop starting to shut down, on the
		// connection object taken before the command.
		TestGateway.await(() -> conn.getChannel().eventLoop().isShuttingDown(), 10000);
	}
}
