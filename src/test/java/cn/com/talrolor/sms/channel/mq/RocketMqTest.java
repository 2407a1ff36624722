/*
 * Runs one end-to-end check of the RocketMQ path. It starts a local broker process and blocks the
 * channel's producer start once with a rival producer. It then sends through gateway channel R1
 * and reads the submit, report and reply lines back from the broker topics with a pull consumer.
 * Finally it kills the broker and waits for the next refused send to land in a file under
 * fail_path/submit. The static broker process is shared by startBroker, the test and the
 * AfterClass hook, which destroys it if it is still set.
 */
package cn.com.talrolor.sms.channel.mq;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.TestSmsc;
import cn.com.talrolor.sms.channel.util.ConfigUtil;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Runs in its own test run with mq_type=rocket (see pom.xml), against the broker stand-in that it
 * starts with the README's command, and stops to see a refused send.
 */
public class RocketMqTest {

	/**
	 * Set by startBroker and left null if no broker was started, which is why stop checks it
	 * before destroying.
	 */
	private static Process broker;

	@AfterClass
	public static void stop() {
		if (broker != null) {
			broker.destroy();
		}
	}

	private static void startBroker() throws Exception {
		// Error output is merged into standard output, so the single reader below sees every line
		// the child prints, wherever it writes it.
		broker = new ProcessBuilder("mvn", "-q", "-f", "stubs/rocketmq/pom.xml", "compile", "exec:java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(broker.getInputStream(), StandardCharsets.UTF_8));
		// Reads until the ready line appears. If the process exits first, readLine returns null
		// and the loop falls through to the error.
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith("broker ready")) {
				return;
			}
		}
		throw new AssertionError("broker stand-in did not start");
	}

	/**
	 * The first message of the topic that holds the part, waiting for it up to 30 s.
	 */
	private static String awaitMessage(String topic, String part) throws Exception {
		// Builds a fresh pull consumer for each call, with an instance name taken from nanoTime,
		// so every call gets its own client instance and not the sender's.
		DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("test_reader");
		consumer.setNamesrvAddr(ConfigUtil.getString("name_server"));
		consumer.setInstanceName("test_reader_" + System.nanoTime());
		consumer.start();
		try {
			// A one-element array lets the lambda hand the matching body back out.
			String[] found = new String[1];
			TestGateway.await(() -> {
				try {
					for (MessageQueue mq : consumer.fetchSubscribeMessageQueues(topic)) {
						// Always pulls from offset 0, up to 1000 messages per queue, so earlier
						// messages are read again on each poll; when several bodies match, the
						// last one read wins.
						PullResult r = consumer.pull(mq, "*", 0, 1000);
						if (r.getPullStatus() == PullStatus.FOUND) {
							for (MessageExt m : r.getMsgFoundList()) {
								String body = new String(m.getBody(), StandardCharsets.UTF_8);
								if (body.contains(part)) {
									found[0] = body;
								}
							}
						}
					}
				} catch (Exception noRouteYet) {
					// the topic is made by the first send
				}
				return found[0] != null;
			}, 30000);
			return found[0];
		} finally {
			// Shut down in finally, so a failed wait does not leave the consumer running.
			consumer.shutdown();
		}
	}

	@Test
	public void linesGoToTheBrokerAndARefusedSendToTheFailFile() throws Exception {
		startBroker();
		// A producer of the same group and instance makes the sender's start fail; once that one
		// is gone, the sender starts on its next send.
		DefaultMQProducer taken = new DefaultMQProducer("sms_channel");
		taken.setNamesrvAddr(ConfigUtil.getString("name_server"));
		taken.setInstanceName(ConfigUtil.getString("producer_Instance"));
		taken.start();
		MqSenderFactory.getSender();
		taken.shutdown();
		TestGateway.start("R1,127.0.0.1,7890,r1,secret,10690,SMS,r1,01,0,100,,1,32,2");
		TestGateway.awaitBound("R1");
		String task = "t" + System.nanoTime();
		TestGateway.send("R1", TestGateway.request(task, "13800000031", "rocket", 1));
		String submit = awaitMessage("sms_submit", "TASKID=" + task);
		assertTrue(submit.contains("RESULT=0"));
		// The message id is the text after MESSAGEID= up to the next tab; for example
		// "RESULT=0\tMESSAGEID=123\tX" gives 123.
		String msgId = submit.split("MESSAGEID=")[1].split("\t")[0];
		assertTrue(awaitMessage("sms_report", "MESSAGEID=" + msgId).contains("DELIVRD"));
		TestSmsc.command("mo r1 13900000031 10690 rocket reply");
		awaitMessage("sms_reply", "rocket reply");

		// waitFor makes sure the broker process has ended before the next send, so that send meets
		// a broker that is gone, not one still shutting down.
		broker.destroy();
		broker.waitFor();
		String refused = "t" + System.nanoTime();
		TestGateway.send("R1", TestGateway.request(refused, "13800000031", "refused", 1));
		File dir = new File(ConfigUtil.getString("fail_path"), "submit");
		TestGateway.await(() -> {
			// listFiles returns null while the directory does not exist yet, and that is read as
			// no files.
			File[] files = dir.listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("TASKID=" + refused)) {
					return true;
				}
			}
			return false;
		}, 60000);
	}
}
