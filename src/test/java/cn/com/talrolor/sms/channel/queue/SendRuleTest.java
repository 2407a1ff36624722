/*
 * Exercises WaitToSendQue's send rules end to end. start writes the rule files, reloads each
 * loader and starts the channels. Most tests then send a request through TestGateway and read the
 * DESC or RESULT field of the sms_submit and sms_report lines it produces. Others reach into
 * channel objects directly, for the sign cut, the message format, the window lock and
 * submit-response handling, or seed Redis counters and lists. The rule files are shared static
 * state: the reload test rewrites them and calls start again in finally to restore the base set.
 */
package cn.com.talrolor.sms.channel.queue;

import static cn.com.talrolor.sms.channel.TestGateway.awaitLine;
import static cn.com.talrolor.sms.channel.TestGateway.request;
import static cn.com.talrolor.sms.channel.TestGateway.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.cmpp.client.CmppConnection;
import cn.com.talrolor.sms.channel.main.CallMdnLimitLoader;
import cn.com.talrolor.sms.channel.main.ChannelMdnLimitLoader;
import cn.com.talrolor.sms.channel.main.ChannelWordLoader;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.main.PhonePoolChannelLoader;
import cn.com.talrolor.sms.channel.main.SpConfigLoader;
import cn.com.talrolor.sms.channel.main.WhiteListLoader;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The send rules of WaitToSendQue with the rule files under connect_file_path, the speed and window
 * caps, overspeed resends and the fail files, against the SMS centre stand-in (whose login "ov"
 * gets the flow-control result on every submit).
 */
public class SendRuleTest {

	/**
	 * Builds a channel line for the local SMS centre on port 7890 with the given id, login (used
	 * twice) and speed. extra appends further comma fields, so ",,2" adds two fields, the last
	 * being 2.
	 */
	private static String line(String id, String login, String speed, String extra) {
		return id + ",127.0.0.1,7890," + login + ",secret,10690,SMS," + login + ",01,0," + speed + ",,1,32,2" + extra;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The second R9 entry contains %;%. The word test expects 登录已过期 to be blocked and 登录成功 to
		// pass.
		TestGateway.write("channel_word/word", "R9,禁词", "R9,登录%;%过期");
		TestGateway.write("channel_callmdn_limit/limit", "R9,10690666");
		// RT gets a window from 00:00:00 to 00:00:01, and the limit test expects a send to it to
		// end as timeErr. R3 gets the limits that the comment in the limit test reads as 10 in
		// three days and 3 in five days.
		TestGateway.write("channel_mdn_limit/limit", "R9,1", "RT,,,,,00:00:00,00:00:01", "R3,,10,5,3");
		TestGateway.write("sp/sp_file", "spId=6\tis_open_channel_limit=0");
		TestGateway.write("white/white_object", "0,13700000099");
		// Reloads run after all the writes, so each loader sees the new files before any channel
		// starts.
		ChannelWordLoader.getInstance().reload();
		CallMdnLimitLoader.getInstance().reload();
		ChannelMdnLimitLoader.getInstance().reload();
		SpConfigLoader.getInstance().reloadIfModified();
		WhiteListLoader.getInstance().reloadIfModified();
		TestGateway.start(line("R9", "r9", "100", ""), line("RT", "rt", "100", ""), line("R3", "r3", "100", ""),
				line("RS", "rs", "100", ",,2"), line("RM", "rm", "100", ""));
		TestGateway.awaitBound("R9");
	}

	private static String mdn() {
		// Takes eight non-negative digits from nanoTime, the same way as in ReplyHandlerTest, so
		// each call normally gives a fresh number and the per-number limits start from zero.
		return "138" + (System.nanoTime() % 100000000L + 100000000L) % 100000000L;
	}

	/**
	 * Sends and returns the report line of the task, which tells how it ended.
	 */
	private static String sendAndReport(String channelId, String json) throws Exception {
		String task = JSONObject.parseObject(json).getString("taskId");
		send(channelId, json);
		// Waits for the submit line first and only then for the report line, whose DESC tells
		// which rule stopped the send.
		awaitLine("sms_submit", "TASKID=" + task + "\t");
		return awaitLine("sms_report", "TASKID=" + task + "\t");
	}

	private static String task() {
		return "t" + System.nanoTime();
	}

	@Test
	public void aTextHoldingAChannelWordIsNotSent() throws Exception {
		assertTrue(sendAndReport("R9", request(task(), mdn(), "含禁词的内容", 1)).contains("DESC=cword"));
		assertTrue(sendAndReport("R9", request(task(), mdn(), "登录已过期", 1)).contains("DESC=cword"));
		assertTrue(sendAndReport("R9", request(task(), mdn(), "登录成功", 1)).contains("DESC=DELIVRD"));
	}

	@Test
	public void aLimitedCallerNumberIsNotSent() throws Exception {
		JSONObject json = JSONObject.parseObject(request(task(), mdn(), "caller", 1));
		json.put("callMdn", "1069066601");
		assertTrue(sendAndReport("R9", json.toJSONString()).contains("DESC=mlimit"));
	}

	@Test
	public void channelLimitsCountSendsPerNumberInTheirWindow() throws Exception {
		assertTrue(sendAndReport("RT", request(task(), mdn(), "window", 1)).contains("DESC=timeErr"));

		String once = mdn();
		// The test expects R9 to take one send per number: the second send to the same number is
		// climit, while sp 6, whose is_open_channel_limit is 0, still gets through.
		assertTrue(sendAndReport("R9", request(task(), once, "first", 1)).contains("DESC=DELIVRD"));
		assertTrue(sendAndReport("R9", request(task(), once, "second", 1)).contains("DESC=climit"));
		JSONObject free = JSONObject.parseObject(request(task(), once, "sp without channel limits", 1));
		free.put("spId", "6");
		assertTrue(sendAndReport("R9", free.toJSONString()).contains("DESC=DELIVRD"));

		// R3: at most 10 in three days and 3 in five days, counted with the earlier days' keys
		SimpleDateFormat day = new SimpleDateFormat("MMdd");
		String three = mdn();
		// Keys are e_R3_ plus MMdd plus the number. Seeding yesterday with 10 fills the three-day
		// count, and seeding four days ago with 3 fills the five-day count, so both sends are
		// refused.
		JedisUtil.setex("e_R3_" + day.format(new Date(System.currentTimeMillis() - 86400000L)) + three, "10", 600);
		assertTrue(sendAndReport("R3", request(task(), three, "three days", 1)).contains("DESC=climit"));
		String five = mdn();
		JedisUtil.setex("e_R3_" + day.format(new Date(System.currentTimeMillis() - 4 * 86400000L)) + five, "3", 600);
		assertTrue(sendAndReport("R3", request(task(), five, "five days", 1)).contains("DESC=climit"));
	}

	@Test
	public void aWhiteListedNumberPassesTheRules() throws Exception {
		// The whitelisted number is expected to pass even though the text has a channel word and
		// the caller number is a limited one.
		JSONObject json = JSONObject.parseObject(request(task(), "13700000099", "禁词", 1));
		json.put("callMdn", "1069066601");
		assertTrue(sendAndReport("R9", json.toJSONString()).contains("DESC=DELIVRD"));
	}

	@Test
	public void signIsCutAndTemplateChannelsSendOneFormat15Request() throws Exception {
		// processObject is called without sending. RS, built with the extra ",,2" fields, is
		// expected to split the leading 【签名】 off into the sign.
		List<SendRequest> cut = TestGateway.channel("RS").processObject(JSONObject.parseObject(request(task(), mdn(), "【签名】你好", 1)));
		assertEquals("你好", cut.get(0).getContent());
		assertEquals("【签名】", cut.get(0).getSign());

		// RM turns an 80-character text requested in 2 parts into a single request of format 15.
		List<SendRequest> template = TestGateway.channel("RM").processObject(JSONObject.parseObject(request(task(), mdn(), TestGateway.repeat('模', 80), 2)));
		assertEquals(1, template.size());
		assertEquals("15", template.get(0).getMsgFmt());
		assertTrue(sendAndReport("RM", request(task(), mdn(), "模板", 1)).contains("DESC=DELIVRD"));
	}

	@Test
	public void loadersPickUpAChangedFileWhenItsDoneFileIsTouched() throws Exception {
		String[][] files = {{"channel_word/word", "R9,新词"}, {"channel_callmdn_limit/limit", "R9,10690777"},
				{"channel_mdn_limit/limit", "R9,5"}, {"sp/sp_file", "spId=5\tsp_type=1"}, {"white/white_object", "0,13700000098"},
				{"phone_pool_channel/phone_pool", "channlId=P9"}};
		try {
			for (String[] f : files) {
				TestGateway.write(f[0], f[1]);
				// Each file gets a .tmp copy and an empty .done marker. The loaders are expected
				// to pick the change up within the 75 s wait.
				TestGateway.write(f[0] + ".tmp", f[1]);
				TestGateway.write(f[0] + ".done", "");
			}
			TestGateway.await(() -> ChannelWordLoader.getInstance().getWordMap().get("R9").contains("新词")
					&& CallMdnLimitLoader.getInstance().getCallmdnLimitMap().get("R9").contains("10690777")
					&& "5".equals(ChannelMdnLimitLoader.getInstance().getChannelLimitMap().get("R9").get("oneday"))
					&& SpConfigLoader.getInstance().getSpMap().containsKey("5")
					&& WhiteListLoader.getInstance().getDefaultWhiteMap().containsKey("13700000098")
					&& PhonePoolChannelLoader.getInstance().getPhonePoolChannelMap().get("phonepool_channelid").contains("P9"), 75000);
		} finally {
			// The markers are deleted and start rewrites and reloads the base rule files, so later
			// tests see the original rules.
			for (String[] f : files) {
				TestGateway.ruleFile(f[0] + ".tmp").delete();
				TestGateway.ruleFile(f[0] + ".done").delete();
			}
			start();
		}
	}

	@Test
	public void overspeedIsResentThenRecordedWithItsResult() throws Exception {
		TestGateway.start(line("O2", "ov", "100", ",,,,,,2"));
		TestGateway.awaitBound("O2");
		// The key holds today's yyyyMMdd, so a run that crosses midnight reads a different
		// counter.
		String stat = "stat_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_submitresp_fail_O2";
		// Reading the counter before the send makes the check work whatever earlier runs left in
		// it.
		long before = JedisUtil.get(stat) == null ? 0 : Long.parseLong(JedisUtil.get(stat));
		String task = task();
		send("O2", request(task, mdn(), "resent twice", 1));
		assertTrue(awaitLine("sms_submit", "TASKID=" + task).contains("RESULT=8"));
		// two resends and the record
		assertEquals(before + 3, Long.parseLong(JedisUtil.get(stat)));

		// A channel with an empty resend setting records the overspeed at once, with its result.
		JSONObject o0 = (JSONObject) JSONObject.toJSON(new InitAndUpdateConnection().createParam(line("O0", "ov", "100", "")));
		// The empty overspeed_resend is what this part tests; opType add has the update queue
		// create channel O0.
		o0.put("overspeed_resend", "");
		o0.put("opType", "add");
		JedisUtil.lpush(0, "updateChannel", o0.toJSONString());
		// Waits until InitAndUpdateConnection reports O0 up before sending to it.
		TestGateway.await(() -> InitAndUpdateConnection.status("O0"), 30000);
		String once = task();
		send("O0", request(once, mdn(), "recorded at once", 1));
		assertTrue(awaitLine("sms_submit", "TASKID=" + once).contains("RESULT=8"));
	}

	@Test
	public void sendSpeedCapsSubmitsPerSecondAndReportsIt() throws Exception {
		TestGateway.start(line("V1", "v1", "2", ""));
		TestGateway.awaitBound("V1");
		String task = task();
		long begin = System.currentTimeMillis();
		for (int i = 0; i < 5; i++) {
			send("V1", request(task + i, mdn(), "speed", 1));
		}
		for (int i = 0; i < 5; i++) {
			awaitLine("sms_submit", "TASKID=" + task + i + "\t");
		}
		// Five submits at a speed of 2 per second cannot all go out within one second.
		assertTrue(System.currentTimeMillis() - begin >= 1000);
		// The speed line for V1 is expected to end in _2, the configured speed.
		assertTrue(awaitLine("sms_channel_speed", "cs_V1_").endsWith("_2"));
	}

	@Test
	public void aChannelWithoutSendSpeedSendsEveryPartOfALongText() throws Exception {
		TestGateway.start(line("RN", "rn", "", ""));
		TestGateway.awaitBound("RN");
		TestGateway.sendAndAwaitReports("RN", mdn(), TestGateway.repeat('长', 80), 2);
	}

	@Test
	public void aBacklogOf800OnAChannelWithoutSendSpeedDrains() throws Exception {
		TestGateway.start(line("RN", "rn", "", ""));
		TestGateway.awaitBound("RN");
		String[] backlog = new String[800];
		// 800 copies of the same request go into list pm_RN of database 3; the test only needs the
		// list to empty within 60 s.
		Arrays.fill(backlog, request(task(), mdn(), "backlog", 1));
		JedisUtil.lpush(3, "pm_RN", backlog);
		TestGateway.await(() -> JedisUtil.llen(3, "pm_RN") == 0, 60000);
	}

	@Test
	public void aFullWindowHoldsTheSenderBack() throws Exception {
		TestGateway.start(line("W1", "w1", "100", ",,,,,,,,,1,1"));
		TestGateway.awaitBound("W1");
		CmppConnection conn = (CmppConnection) TestGateway.channel("W1").getConnection();
		// A window lock of 1 leaves no room, so nothing may be submitted during the 2 s sleep.
		// Setting it back to 0 lets the request through.
		conn.getWindowLock().set(1);
		String task = task();
		send("W1", request(task, mdn(), "window", 1));
		Thread.sleep(2000);
		assertEquals(0, TestGateway.count("sms_submit", "TASKID=" + task));
		conn.getWindowLock().set(0);
		awaitLine("sms_submit", "TASKID=" + task);
	}

	@Test
	public void aSubmitResultWithNoStoredRequestGoesToTheSubmitrespFailFile() throws Exception {
		// A seqId taken from nanoTime has no stored request, so handleSubmitResponse must write
		// the message unchanged to a file under ftp.path/submitresp_fail.
		String msg = "{\"seqId\":\"" + task() + "\",\"msgId\":\"1\",\"channelId\":\"R9\",\"result\":\"0\"}";
		((CmppConnection) TestGateway.channel("R9").getConnection()).getWaitToWriteSubmitRespQue().handleSubmitResponse(msg);
		File dir = new File(ConfigUtil.getString("ftp.path"), "submitresp_fail");
		boolean found = false;
		for (File f : dir.listFiles()) {
			found |= new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(msg);
		}
		assertTrue(found);
	}
}
