/*
 * Starts SMGP channels GP1, GP2 and GPW, whose password is wrong, against the local SMS centre on
 * port 8890. It checks login status keys, 20-hex-digit message ids, long texts, uplink replies,
 * the idle active test and login after a restart. It also checks event loop shutdown on close and
 * that a handler exception drops the login. The GPW status key is deleted before start, so the
 * login test only sees a value set in this run.
 */
package cn.com.talrolor.sms.channel.smgp;

import static cn.com.talrolor.sms.channel.TestGateway.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.TestSmsc;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.smgp.client.SmgpClientHandler;
import cn.com.talrolor.sms.channel.smgp.client.SmgpConnection;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SMGP 3.0 (channels GP1, GP2) against the SMS centre stand-in.
 */
public class SmgpEndToEndTest {

	@BeforeClass
	public static void start() throws Exception {
		JedisUtil.del("channel_conn_status_GPW");
		TestGateway.start("GP1,127.0.0.1,8890,gp1,secret,10693,SMS,gp1,01,0,100,,1,48,3",
				"GP2,127.0.0.1,8890,gp2,secret,10695,SMS,gp2,01,0,100,,1,48,3",
				"GPW,127.0.0.1,8890,gpw,wrong,10694,SMS,gpw,01,0,100,,1,48,3");
		TestGateway.awaitBound("GP1");
		TestGateway.awaitBound("GP2");
	}

	@Test
	public void loginClearsTheStatusKeyAndAWrongPasswordLeavesIt() throws Exception {
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_GP1") == null, 30000);
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_GPW") != null, 30000);
		assertEquals(false, TestGateway.channel("GPW").getConnection().isBind());
	}

	@Test
	public void shortTextGivesSubmitLineAndReport() throws Exception {
		String msgId = TestGateway.sendAndAwaitReports("GP1", "13800000011", "验证码 1234", 1);
		// The message id must be exactly 20 upper-case hex characters, which is 10 bytes.
		assertTrue(msgId, msgId.matches("[0-9A-F]{20}"));
	}

	@Test
	public void longTextGoesOutInPartsEachWithItsReport() throws Exception {
		TestGateway.sendAndAwaitReports("GP1", "13800000012", TestGateway.repeat('长', 100), 2);
	}

	@Test
	public void uplinkTextsReachSmsReply() throws Exception {
		TestGateway.moAwaitReply("gp1", "10693");
	}

	@Test
	public void idleLinkSendsAnActiveTestAndLogsInAgainAfterARestart() throws Exception {
		SmgpConnection conn = (SmgpConnection) TestGateway.channel("GP1").getConnection();
		long used = conn.getLastUseTime();
		// only an active test writes on GP1 now: it goes out after 20 s without traffic
		TestGateway.await(() -> conn.getLastUseTime() > used, 60000);
		// restart drops the link; the test waits for the connection to unbind and log in again,
		// then checks that a submit succeeds.
		TestSmsc.command("restart");
		TestGateway.await(() -> !TestGateway.channel("GP1").getConnection().isBind(), 10000);
		TestGateway.awaitBound("GP1");
		String task = "g" + System.nanoTime();
		TestGateway.send("GP1", TestGateway.request(task, "13800000013", "again", 1));
		awaitLine("sms_submit", "TASKID=" + task, "RESULT=0");
	}

	@Test
	public void closeEndsTheEventLoopOfTheConnection() throws Exception {
		// Built straight from a config line, outside the gateway's channel table; the test expects
		// it to be bound as soon as the constructor returns.
		SmgpConnection conn = new SmgpConnection(new InitAndUpdateConnection().createParam(
				"GPC,127.0.0.1,8890,gpc,secret,10696,SMS,gpc,01,0,100,,1,48,3"), "c-GPC", new SequenceGenerator(), new AtomicInteger(), 0);
		assertTrue(conn.isBind());
		// The private field is read by reflection to confirm that close terminates the group
		// within 20 s.
		Field group = SmgpConnection.class.getDeclaredField("eventLoopGroup");
		group.setAccessible(true);
		conn.close();
		assertTrue(((EventLoopGroup) group.get(conn)).awaitTermination(20, TimeUnit.SECONDS));
	}

	@Test
	public void handlerErrorDropsTheLoginOfItsSmgpConnection() throws Exception {
		SmgpConnection conn = (SmgpConnection) TestGateway.channel("GP2").getConnection();
		// An EmbeddedChannel runs the handler on its own. The attribute links it to GP2's live
		// connection, so the fired exception must mark that connection unbound.
		EmbeddedChannel channel = new EmbeddedChannel(new SmgpClientHandler());
		channel.attr(SmgpConnection.connAttrKey).set(conn);
		channel.pipeline().fireExceptionCaught(new IOException("reset"));
		assertFalse(conn.isBind());
	}
}
