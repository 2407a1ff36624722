/*
 * Calls DeliverReportProcessor directly and waits for the report line it writes. The first test
 * seeds Redis database 5 for one message id with a stored request, an sgip marker and an
 * arrive-timeout hash entry, then expects ARRIVETIMEOUT=1 in the line. The second puts sp 100 with
 * sp_type 2 into the SP map and sets no_insert_sp, then expects the line on sms_report_yx.
 */
package cn.com.talrolor.sms.channel.queue;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.main.SpConfigLoader;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Report lines of DeliverReportProcessor, from a stored request and a report.
 */
public class DeliverReportProcessorTest {

	private static SendRequest request(String task, String spId) {
		SendRequest request = new SendRequest();
		request.setTaskId(task);
		request.setSpId(spId);
		request.setMdn("13800000077");
		request.setChannelId("DR");
		return request;
	}

	private static DeliverReport report(String msgId) {
		return new DeliverReport(0, "13800000077", "10690", msgId, "DELIVRD");
	}

	@Test
	public void anSgipReportMarksTheArriveTimeoutEntryItRemoves() throws Exception {
		String task = "t" + System.nanoTime();
		String msgId = "m" + task;
		// the submit response came first: the request is stored and counted once
		JedisUtil.setObject(5, "smt_DR_" + msgId, request(task, "1"), 600);
		JedisUtil.setex(5, "sgip_DR_" + msgId, "1", 600);
		JedisUtil.hset(5, "arrive_timeout_DR", "arv_DR_" + msgId, "1");
		// The third argument is true and the channel is DR, so the processor looks up the same
		// smt_DR_, sgip_DR_ and arrive_timeout_DR entries seeded above.
		new DeliverReportProcessor("DR", "1", true).onDeliverReport(JSON.toJSONString(report(msgId)), "DR");
		assertTrue(TestGateway.awaitLine("sms_report", "TASKID=" + task + "\t").contains("ARRIVETIMEOUT=1"));
	}

	@Test
	public void anSpIdThatIsPartOfANoInsertIdGoesByItsSpType() throws Exception {
		Map<String, String> sp = new HashMap<String, String>();
		sp.put("sp_type", "2");
		SpConfigLoader.getInstance().getSpMap().put("100", sp);
		// 100 is a prefix of both listed ids but equals neither, so it must not count as listed.
		System.setProperty("no_insert_sp", "1001,1002");
		try {
			String task = "t" + System.nanoTime();
			DeliverReportProcessor.writeReport(request(task, "100"), report("m" + task));
			TestGateway.awaitLine("sms_report_yx", "TASKID=" + task + "\t");
		} finally {
			// Restored in finally, so later tests see neither the property nor sp 100.
			System.clearProperty("no_insert_sp");
			SpConfigLoader.getInstance().getSpMap().remove("100");
		}
	}
}
