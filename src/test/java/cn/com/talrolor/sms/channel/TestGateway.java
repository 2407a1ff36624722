package cn.com.talrolor.sms.channel;

import cn.com.talrolor.sms.channel.main.ConnectionBootstrap;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import redis.clients.jedis.Jedis;

/**
 * Starts the program once per test run, as its start command does, with the channel_connect lines
 * the tests give; lines given after the start are added through the program's own add request.
 */
public class TestGateway {

	private static boolean started = false;
	private static List<String> lines = new ArrayList<String>();

	public static File ruleFile(String name) {
		File file = new File(ConfigUtil.getString("connect_file_path"), name);
		file.getParentFile().mkdirs();
		return file;
	}

	public static void write(String ruleFile, String... content) throws Exception {
		Files.write(ruleFile(ruleFile).toPath(), String.join("\n", content).concat("\n").getBytes(StandardCharsets.UTF_8));
	}

	public static synchronized void start(String... channelLines) throws Exception {
		for (String line : channelLines) {
			if (lines.contains(line)) {
				continue;
			}
			lines.add(line);
			if (started) {
				InitAndUpdateConnection.addAndUpdateConnection("add", new InitAndUpdateConnection().createParam(line));
			}
		}
		if (!started) {
			write("channel/channel_connect", lines.toArray(new String[0]));
			ConnectionBootstrap.start(new String[0]);
			started = true;
		}
		for (String line : channelLines) {
			String id = line.split(",")[0];
			await(() -> InitAndUpdateConnection.getConnection(id) != null, 30000);
		}
	}

	public static WaitToSendQue channel(String id) {
		return InitAndUpdateConnection.getConnection(id);
	}

	/**
	 * Waits until the channel's connections are logged in.
	 */
	public static void awaitBound(String id) throws Exception {
		await(() -> InitAndUpdateConnection.status(id), 30000);
	}

	public static void await(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}

	/**
	 * The first line of the db 0 list that holds all the parts, waiting for it up to 30 s.
	 */
	public static String awaitLine(String list, String... parts) throws Exception {
		String[] found = new String[1];
		await(() -> {
			try (Jedis jedis = JedisUtil.getJedis()) {
				for (String line : jedis.lrange(list, 0, -1)) {
					boolean all = true;
					for (String part : parts) {
						all &= line.contains(part);
					}
					if (all) {
						found[0] = line;
						return true;
					}
				}
			}
			return false;
		}, 30000);
		return found[0];
	}

	public static long count(String list, String part) {
		try (Jedis jedis = JedisUtil.getJedis()) {
			return jedis.lrange(list, 0, -1).stream().filter(l -> l.contains(part)).count();
		}
	}

	/**
	 * A send request as the upstream platform writes it, with an empty caller number.
	 */
	public static String request(String task, String mdn, String content, int size) {
		JSONObject json = new JSONObject();
		json.put("spId", "1");
		json.put("mdn", mdn);
		json.put("content", content);
		json.put("taskId", task);
		json.put("callMdn", "");
		json.put("size", size);
		return json.toJSONString();
	}

	/**
	 * The value of NAME=value in a tab-separated topic line.
	 */
	public static String field(String line, String name) {
		for (String part : line.split("\t")) {
			if (part.startsWith(name + "=")) {
				return part.substring(name.length() + 1);
			}
		}
		return null;
	}

	public static String repeat(char c, int times) {
		return new String(new char[times]).replace('\0', c);
	}

	/**
	 * Sends a text of that many parts and waits, for each part, for its submit line (RESULT=0)
	 * and the DELIVRD report of its message id; returns the first part's message id.
	 */
	public static String sendAndAwaitReports(String channelId, String mdn, String content, int parts) throws Exception {
		String task = "t" + System.nanoTime();
		send(channelId, request(task, mdn, content, parts));
		String first = null;
		for (int num = 0; num < parts; num++) {
			String msgId = field(awaitLine("sms_submit", "TASKID=" + task + "\t", "NUM=" + num + "\t", "RESULT=0"), "MESSAGEID");
			awaitLine("sms_report", "MESSAGEID=" + msgId + "\t", "MDN=" + mdn, "DESC=DELIVRD");
			first = first == null ? msgId : first;
		}
		return first;
	}

	/**
	 * Has the stand-in send a one-part and a several-part uplink text to the login's sessions,
	 * and waits for both, joined and decoded, on sms_reply.
	 */
	public static void moAwaitReply(String login, String to) throws Exception {
		String tag = login + System.nanoTime();
		TestSmsc.command("mo " + login + " 13900000001 " + to + " " + tag + " 上行");
		JSONObject reply = JSONObject.parseObject(awaitLine("sms_reply", tag + " 上行"));
		if (!"13900000001".equals(reply.getString("mdn"))) {
			throw new AssertionError(reply);
		}
		String text = tag + repeat('多', 80);
		TestSmsc.command("mo " + login + " 13900000002 " + to + " " + text);
		awaitLine("sms_reply", text);
	}

	/**
	 * Puts a send request into the channel's db 3 list, as the upstream platform does.
	 */
	public static void send(String channelId, String json) {
		JedisUtil.lpush(3, "pm_" + channelId, json);
	}
}
