// Stand-in for an operator's SMS centre (SMSC), used by the gateway's tests.
package smsc;

import com.zx.sms.common.GlobalConstance;
import com.zx.sms.connect.manager.EndpointEntity;
import com.zx.sms.connect.manager.EndpointManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main class: reads the settings, opens one listening port per protocol and takes commands
 * ("mo ..." and "restart") from standard input and from the control port.
 */
public class Smsc {
	static final Properties cfg = new Properties();
	static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(4);
	private static final Map<String, ArrayDeque<Long>> accepted = new HashMap<>();
	private static final AtomicInteger udhRef = new AtomicInteger();
	private static final AtomicInteger smscSequence = new AtomicInteger();
	private static EndpointEntity[] servers;

	public static void main(String[] args) throws Exception {
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
		try (Reader r = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "smsc.properties"), StandardCharsets.UTF_8)) {
			cfg.load(r);
		}
		String host = host();
		servers = new EndpointEntity[] { Cmpp.server(host, port("cmpp.port")), Sgip.server(host, port("sgip.port")),
				Smgp.server(host, port("smgp.port")), Smpp.server(host, port("smpp.port")) };
		for (EndpointEntity server : servers) {
			server.getSingletonConnector().open();
		}
		ServerSocket control = new ServerSocket(port("control.port"), 50, InetAddress.getByName(host));
		System.out.println("smsc ready");

		Thread console = new Thread(() -> serve(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out));
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket socket = control.accept();
			new Thread(() -> {
				try (Socket s = socket) {
					serve(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)),
							new PrintStream(s.getOutputStream(), true, "UTF-8"));
				} catch (Exception e) {
					System.err.println("control connection: " + e);
				}
			}).start();
		}
	}

	private static void serve(BufferedReader in, PrintStream out) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					out.println(command(line));
				}
			}
		} catch (Exception e) {
			System.err.println("command input: " + e);
		}
	}

	static synchronized String command(String line) {
		String[] words = line.trim().split("\\s+", 5);
		try {
			if (words[0].equals("restart")) {
				restart();
				return "ok";
			}
			if (words[0].equals("mo") && words.length == 5) {
				return mo(words[1], words[2], words[3], words[4]);
			}
			return "error unknown command, use: mo <login> <from> <to> <text...> | restart";
		} catch (Exception e) {
			return "error " + e;
		}
	}

	private static String mo(String login, String from, String to, String text) throws Exception {
		// Every MO goes out as UCS-2, split into parts of 67 characters (134 bytes) once the text
		// passes 70. A real SMSC instead forwards the coding and parts that the handset sent.
		List<byte[]> parts = ucs2Parts(text);
		boolean sent = Cmpp.mo(login, from, to, parts) | Smgp.mo(login, from, to, parts) | Smpp.mo(login, from, to, parts);
		if (Sgip.knows(login)) {
			if (!Sgip.mo(login, from, to, parts)) {
				return "error cannot reach the SGIP report server of " + login;
			}
			sent = true;
		}
		return sent ? "ok" : "error no session for " + login;
	}

	private static void restart() throws Exception {
		for (EndpointEntity server : servers) {
			EndpointManager.INS.close(server);
		}
		Sgip.closeLinks();
		for (EndpointEntity server : servers) {
			for (int attempt = 1;; attempt++) {
				try {
					server.getSingletonConnector().open();
					break;
				} catch (Exception e) {
					if (attempt == 50) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}
		System.out.println("restart: all sessions dropped, servers listening again");
	}

	static String host() {
		return cfg.getProperty("host", "127.0.0.1").trim();
	}

	static int port(String key) {
		return Integer.parseInt(cfg.getProperty(key).trim());
	}

	static String password() {
		return cfg.getProperty("password", "").trim();
	}

	/** Sliding one-second window per login; false once the login's limit is used up. */
	static boolean allow(String login) {
		// A refusal comes only from this count of accepts in the last second, 100 by default. A
		// real SMSC can also refuse for other reasons.
		int limit = Integer.parseInt(cfg.getProperty("speed_limit." + login, cfg.getProperty("speed_limit", "100")).trim());
		long now = System.currentTimeMillis();
		synchronized (accepted) {
			ArrayDeque<Long> times = accepted.computeIfAbsent(login, k -> new ArrayDeque<>());
			while (!times.isEmpty() && now - times.peekFirst() >= 1000) {
				times.pollFirst();
			}
			if (times.size() >= limit) {
				return false;
			}
			times.addLast(now);
			return true;
		}
	}

	interface Task {
		void run() throws Exception;
	}

	/** Runs a task (the delivery report) after the configured report delay. */
	static void later(Task task) {
		// Reports go out after a fixed delay, 200 ms by default, rather than when a handset
		// confirms delivery.
		timer.schedule(() -> {
			try {
				task.run();
			} catch (Exception e) {
				System.err.println("report: " + e);
			}
		}, Long.parseLong(cfg.getProperty("report.delay_ms", "200").trim()), TimeUnit.MILLISECONDS);
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	static int nextSmscSequence() {
		return smscSequence.incrementAndGet();
	}

	/**
	 * UCS-2 content of one message, or of several parts each starting with the UDH
	 * 05 00 03 ref total n when the text is longer than 70 characters.
	 */
	static List<byte[]> ucs2Parts(String text) {
		byte[] all = text.getBytes(StandardCharsets.UTF_16BE);
		List<byte[]> parts = new ArrayList<>();
		if (all.length <= 140) {
			parts.add(all);
			return parts;
		}
		int total = (all.length + 133) / 134;
		byte ref = (byte) udhRef.incrementAndGet();
		for (int n = 0; n < total; n++) {
			byte[] chunk = Arrays.copyOfRange(all, n * 134, Math.min(all.length, (n + 1) * 134));
			byte[] part = new byte[6 + chunk.length];
			System.arraycopy(new byte[] { 5, 0, 3, ref, (byte) total, (byte) (n + 1) }, 0, part, 0, 6);
			System.arraycopy(chunk, 0, part, 6, chunk.length);
			parts.add(part);
		}
		return parts;
	}

	static void print(String protocol, String login, String what) {
		System.out.println(protocol + " " + login + " " + what);
	}

	static void printSubmit(String protocol, String login, String dest, String text, String msgId, int result) {
		print(protocol, login, "submit dest=" + dest + " text=\"" + text + "\" msgid=" + msgId + " result=" + result
				+ (result == 0 ? "" : " (flow control)"));
	}

	/** Puts a handler right after the protocol decoder that prints every message but submits. */
	static void addPrinter(ChannelHandlerContext ctx, String protocol, String login, Class<?> submitClass) {
		ctx.pipeline().addAfter(GlobalConstance.codecName, "smscPrinter", new ChannelInboundHandlerAdapter() {
			@Override
			public void channelRead(ChannelHandlerContext c, Object msg) throws Exception {
				if (!submitClass.isInstance(msg)) {
					print(protocol, login, msg.getClass().getSimpleName());
				}
				c.fireChannelRead(msg);
			}
		});
	}
}
