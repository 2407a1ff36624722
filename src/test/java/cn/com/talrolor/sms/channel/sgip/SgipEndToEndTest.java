/*
 * Runs SGIP channels against the local SMS centre on port 8801: S1 with the right password and SW
 * with a wrong one, both started once for the class. The tests check the Redis status keys during
 * binding and rebinding, submit lines and reports, uplink replies and the fee byte of an encoded
 * submit. They also check the report server ports, raw PDUs written to port 8082, and that closing
 * a connection terminates its Netty event loop group.
 */
package cn.com.talrolor.sms.channel.sgip;

import static cn.com.talrolor.sms.channel.TestGateway.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.TestSmsc;
import cn.com.talrolor.sms.channel.sgip.client.PduHandler;
import cn.com.talrolor.sms.channel.sgip.client.SgipConnection;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import io.netty.channel.EventLoopGroup;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SGIP against the SMS centre stand-in: submits on its port 8801; reports and MO come back to the
 * channel's ReportServer. S1 is the first SGIP line without a server port, so it gets 8082, where
 * the stand-in sends them.
 */
public class SgipEndToEndTest {

	@BeforeClass
	public static void start() throws Exception {
		TestGateway.start("S1,127.0.0.1,8801,s1,secret,10695,SMS,s1,01,5,100,,1,12,1",
				"SW,127.0.0.1,8801,sw,wrong,10696,SMS,sw,01,0,100,,1,12,1");
		TestGateway.awaitBound("S1");
	}

	@Test
	public void bindsAtStartAndRetriesAWrongPassword() throws Exception {
		// The status key stays empty while S1 is bound, and SW sets it when its bind fails.
		// Deleting the key and seeing it set again, with SW still unbound, shows the bind is
		// retried.
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_S1") == null, 10000);
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_SW") != null, 30000);
		assertNotEquals("-1", JedisUtil.get("channel_conn_status_SW"));
		JedisUtil.del("channel_conn_status_SW");
		TestGateway.await(() -> JedisUtil.get("channel_conn_status_SW") != null, 15000);
		assertEquals(false, TestGateway.channel("SW").getConnection().isBind());
	}

	@Test
	public void shortTextGivesSubmitLineAndReport() throws Exception {
		TestGateway.sendAndAwaitReports("S1", "13800000011", "验证码 1234", 1);
	}

	@Test
	public void submitCarriesTheChannelFee() throws Exception {
		SgipConnection conn = (SgipConnection) TestGateway.channel("S1").getConnection();
		// The sizes in the next comment add up to 100, so byte 100 is the first one after FeeType.
		// It is expected to be "5", the value in S1's line.
		byte[] pdu = conn.newSubmitRequestText("10695", "13800000012", "fee", "1").encode();
		// header 20, SpNumber 21, ChargeNumber 21, UserCount 1, UserNumber 21, CorpId 5, ServiceType 10, FeeType 1
		assertEquals("5", new String(Arrays.copyOfRange(pdu, 100, 101)));
	}

	@Test
	public void longTextGoesOutInPartsEachWithItsReport() throws Exception {
		TestGateway.sendAndAwaitReports("S1", "13800000013", TestGateway.repeat('长', 100), 2);
	}

	@Test
	public void uplinkTextsReachSmsReply() throws Exception {
		TestGateway.moAwaitReply("s1", "10695");
	}

	@Test
	public void bindsAgainAfterARestartAndAfterTheIdleUnbind() throws Exception {
		SgipConnection conn = (SgipConnection) TestGateway.channel("S1").getConnection();
		// restart makes the SMS centre drop the link. The test waits for the drop, then for the
		// rebind, and checks that a submit and its report work again.
		TestSmsc.command("restart");
		TestGateway.await(() -> !conn.isBind(), 10000);
		TestGateway.awaitBound("S1");
		String task = "t" + System.nanoTime();
		TestGateway.send("S1", TestGateway.request(task, "13800000014", "again", 1));
		String submit = awaitLine("sms_submit", "TASKID=" + task, "RESULT=0");
		awaitLine("sms_report", TestGateway.field(submit, "MESSAGEID"), "DELIVRD");
		long used = System.currentTimeMillis();
		// The local address changes only when a new socket is opened, so the wait below ends after
		// the idle unbind and the rebind that follows.
		String address = conn.getLocalAddress();
		JedisUtil.del("channel_subconn_status_c-S1");
		TestGateway.await(() -> !address.equals(conn.getLocalAddress()) && conn.isBind(), 35000);
		assertTrue(System.currentTimeMillis() - used > 18000); // the 20 s idle time, not a restart
		// The test expects the idle unbind to leave -1 in the sub-connection key it deleted.
		assertEquals("-1", JedisUtil.get("channel_subconn_status_c-S1"));
		TestGateway.await(() -> JedisUtil.get("channel_conn_error_S1") == null, 5000);
	}

	@Test
	public void channelsWithoutServerPortEachGetTheirOwnReportServer() throws Exception {
		int s1 = TestGateway.channel("S1").getConnectionParam().getServerPort();
		int sw = TestGateway.channel("SW").getConnectionParam().getServerPort();
		assertEquals(8082, s1);
		assertNotEquals(s1, sw);
		// Connecting shows that a server is listening on SW's own port.
		new Socket("127.0.0.1", sw).close();
	}

	@Test
	public void aMessageCutOffByTheEndOfStreamGetsNoResponse() throws Exception {
		// Port 8082 is S1's report server. A read of -1 instead of a 10 s timeout shows the server
		// closed the link without sending any reply.
		try (Socket socket = new Socket("127.0.0.1", 8082)) {
			socket.setSoTimeout(10000);
			// a report header declaring 64 bytes, then 10 of its 44 body bytes
			byte[] report = new byte[30];
			report[3] = 64;
			report[7] = 5;
			socket.getOutputStream().write(report);
			socket.shutdownOutput();
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void aSubmitResponseOnTheReportServerIsHandled() {
		byte[] resp = new byte[29];
		resp[3] = 29;
		resp[4] = (byte) 0x80;
		resp[7] = 3;
		// handlePdu returns the number of bytes it used. Here that is the whole declared length of
		// 29, even though the handler was given no connection objects.
		assertEquals(29, new PduHandler("S1", null, null, null).handlePdu(resp));
	}

	@Test
	public void aClosedConnectionEndsItsEventLoopThreads() throws Exception {
		// A new connection on SW's parameters, closed at once; reflection reads its private event
		// loop group to check that close shuts the group down within 20 s.
		SgipConnection conn = new SgipConnection(TestGateway.channel("SW").getConnectionParam(), "c-closed",
				new SequenceGenerator(), new AtomicInteger(), 0);
		Field group = SgipConnection.class.getDeclaredField("eventLoopGroup");
		group.setAccessible(true);
		conn.close();
		assertTrue(((EventLoopGroup) group.get(conn)).awaitTermination(20, TimeUnit.SECONDS));
	}
}
