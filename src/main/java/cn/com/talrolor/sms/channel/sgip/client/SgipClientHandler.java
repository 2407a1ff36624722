/*
 * Decodes each framed SGIP message on a shared thread pool and acts on it by command id. Binds are
 * answered and bind responses go to the connection. Submit responses go to SubmitWorkThread on a
 * second pool. Delivers and reports are acknowledged and pushed as JSON to per-channel Redis
 * lists, and unbinds are answered. The SgipConnection comes from a channel attribute that must be
 * set before the first read. Both pools are static, so every channel shares them. Exceptions and
 * channel loss clear the connection's connected and bound flags; channel loss also records status
 * keys in Redis.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.cmpp.client.NamedThreadFactory;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.sgip.BindRequest;
import cn.com.talrolor.sms.channel.sgip.BindResponse;
import cn.com.talrolor.sms.channel.sgip.DeliverRequest;
import cn.com.talrolor.sms.channel.sgip.DeliverResponse;
import cn.com.talrolor.sms.channel.sgip.MessageHeader;
import cn.com.talrolor.sms.channel.sgip.ReportRequest;
import cn.com.talrolor.sms.channel.sgip.ReportResponse;
import cn.com.talrolor.sms.channel.sgip.SgipConstants;
import cn.com.talrolor.sms.channel.sgip.SubmitResp;
import cn.com.talrolor.sms.channel.sgip.UnbindResp;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.ConfigUtil;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.Attribute;

import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SgipClientHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(SgipClientHandler.class);

	/**
	 * Fixed-size pool (config key submitRespThread, default 200) over an unbounded queue, so tasks
	 * are never rejected for lack of room; the queue just grows.
	 */
	private static int submitRespPoolSize = ConfigUtil.getInt("submitRespThread", 200);
	public static LinkedBlockingQueue<Runnable> submitRespQueue = new LinkedBlockingQueue<Runnable>();
	public static NamedThreadFactory submitRespThreadFactory = new NamedThreadFactory("sgip");
	private static ExecutorService submitRespExecutor = new ThreadPoolExecutor(submitRespPoolSize, submitRespPoolSize,
			0L, TimeUnit.MILLISECONDS, submitRespQueue, submitRespThreadFactory);
	/**
	 * Per instance, not static: holds the minute of the last queue-size log line so it logs at
	 * most once a minute. Example: 125000 ms gives minute 2.
	 */
	private long lastSubmitLogMinute = 0;
	private long lastWorkLogMinute = 0;

	/**
	 * Second fixed pool, for SubmitWorkThread tasks, sized by workThreadSize (default 200) and
	 * also over an unbounded queue.
	 */
	public static int workPoolSize = ConfigUtil.getInt("workThreadSize", 200);
	public static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	public static NamedThreadFactory workThreadFactory = new NamedThreadFactory("work");
	public static ExecutorService workExecutor = new ThreadPoolExecutor(workPoolSize, workPoolSize, 0L,
			TimeUnit.MILLISECONDS, workQueue, workThreadFactory);

	public void channelRead(final ChannelHandlerContext ctx, final Object source) throws Exception {
		Attribute<SgipConnection> channelAttr = ctx.channel().attr(SgipConnection.CONN_ATTR_KEY);
		final SgipConnection conn = channelAttr.get();
		final String channelId = conn.getChannelId();

		// The backlog checks only log; no message is dropped or delayed by them.
		int queueLimit = 1000;
		if (submitRespQueue.size() >= queueLimit) {
			long min1 = System.currentTimeMillis() / 1000 / 60;
			if (min1 != lastSubmitLogMinute) {

				log.info(channelId + ",sgip poolsize:" + submitRespQueue.size());
				lastSubmitLogMinute = min1;
			}
		}

		int workQueueLimit = 2000;
		if (workQueue.size() >= workQueueLimit) {
			long workmin1 = System.currentTimeMillis() / 1000 / 60;
			if (workmin1 != lastWorkLogMinute) {

				log.info(channelId + ",sgip work poolsize:" + workQueue.size());
				lastWorkLogMinute = workmin1;
			}
		}

		// Decoding and dispatch leave the event-loop thread. Messages from one channel may
		// therefore be processed concurrently and finish in any order.
		submitRespExecutor.execute(new Runnable() {
			@Override
			public void run() {
				int length = -2;
				byte[] buff = (byte[]) source;
				long begin = System.currentTimeMillis();
				try {

					MessageHeader smh = new MessageHeader();
					int ret = smh.decode(buff, buff.length);
					// A message is dropped without a reply or a log if its header fails to decode,
					// its declared length exceeds the received bytes, or its length is zero.
					if (ret < 0) {

						return;
					}

					String c1;
					long cmd = smh.getCommandId().getValue();
					length = Integer.valueOf(String.valueOf(smh.getMessageLength().getValue()));
					if (length > buff.length) {

						return;
					}
					if (length == 0) {

						return;
					}

					long seq1;
					long seq2;
					long seq3;
					c1 = String.valueOf(cmd);
					seq1 = smh.getSequenceId1().getValue();
					seq2 = smh.getSequenceId2().getValue();
					seq3 = smh.getSequenceId3().getValue();

					if (log.isDebugEnabled()) {
						log.debug(conn.getChannelId() + " Recieve message cmd : " + Integer.toHexString(Integer.valueOf(c1))
								+ " size : " + length);
					}

					switch (Integer.valueOf(c1)) {
					// bind
					case SgipConstants.CMD_BIND:
						BindRequest bind = new BindRequest();
						int res = bind.decode(buff, buff.length);
						log.info("Recieve message bind result: " + res);

						// The status returned by BindRequest.decode is echoed as the bind result,
						// together with the request's three sequence numbers.
						BindResponse bindresp = new BindResponse(seq1, seq2, seq3, res, "");
						ctx.writeAndFlush(Unpooled.copiedBuffer(bindresp.encode()));
						break;
					// bind response
					case SgipConstants.CMD_BIND_RESP:
						conn.handleBindResp(buff);
						break;
					// submit response
					case SgipConstants.CMD_SUBMIT_RESP:
						SubmitResp resp = new SubmitResp();
						int r = resp.parse(buff, buff.length);
						if (r < 0) {

							return;
						}

						// The three sequence numbers are joined as decimal strings with no
						// separator; for example, 3057100001, 1120153045 and 7 give
						// 305710000111201530457. msgID is the same string.
						String seqId = String.valueOf(seq1) + String.valueOf(seq2) + String.valueOf(seq3);
						String msgID = seqId;
						long result = resp.getStatus();
						SubmitWorkThread submitWorkThread = new SubmitWorkThread(conn, seqId, result, msgID);
						// Runs on workExecutor, so this pool thread returns at once; the logged
						// len is that pool's backlog.
						workExecutor.execute(submitWorkThread);
						log.info("seqId:" + seqId + ",msgId:" + msgID + ",result:" + result + ",submit,c:" + channelId
								+ ",len:" + workQueue.size());
						break;

					// deliver
					case SgipConstants.CMD_DELIVER:
						DeliverRequest deliver = new DeliverRequest();
						deliver.decode(buff, buff.length);
						String msgId = String.valueOf(seq1) + String.valueOf(seq2) + String.valueOf(seq3);
						byte[] b = deliver.getUserNumber().getBytes();
						int len = 0;

						// Counts bytes up to the first NUL, which drops the zero padding of the
						// fixed-width number field. Example: 8612345 followed by zeros gives 7
						// bytes.
						for (int i1 = 0; i1 < b.length && b[i1] != 0; i1++) {
							len++;
						}
						byte[] b1 = new byte[len];
						System.arraycopy(b, 0, b1, 0, len);
						String userNumber = new String(b1);

						String newUserNumber = "";

						// The 86 prefix is tested first. +8612345 does not start with 86, so it
						// reaches the next branch and becomes 12345. Numbers with neither prefix
						// pass unchanged.
						if (userNumber.startsWith("86")) {
							newUserNumber = userNumber.substring(2);
						} else if (userNumber.startsWith("+86")) {
							newUserNumber = userNumber.substring(3);
						} else {
							newUserNumber = userNumber;
						}

						byte[] c0 = deliver.getSpNumber().getBytes();
						int c_len = 0;

						for (int i1 = 0; i1 < c0.length && c0[i1] != 0; i1++) {
							c_len++;
						}
						byte[] c11 = new byte[c_len];
						System.arraycopy(c0, 0, c11, 0, c_len);
						String spNumber = new String(c11);

						String newSpNumber = "";

						if (spNumber.startsWith("86")) {
							newSpNumber = spNumber.substring(2);
						} else if (spNumber.startsWith("+86")) {
							newSpNumber = spNumber.substring(3);
						} else {
							newSpNumber = spNumber;
						}

						byte[] temp = deliver.getMessageContent();
						int msgFmt = deliver.getMessageCoding();
						DeliverReply deliverReply = new DeliverReply(newUserNumber, temp, newSpNumber, msgId, String.valueOf(msgFmt));
						String replyJson = JSON.toJSONString(deliverReply);

						DeliverResponse sgipDeliverResp = new DeliverResponse(seq1, seq2, seq3, 0, "");
						// The deliver is acknowledged with status 0 before the Redis push. If the
						// push throws, the ack has already been written and the catch below logs
						// the PDU.
						ctx.writeAndFlush(Unpooled.copiedBuffer(sgipDeliverResp.encode()));
						// Queued on the per-channel list process_sms_reply_<channelId>; the
						// returned value is logged as len.
						long mqlen = JedisUtil.lpush(0, "process_sms_reply_" + channelId, replyJson);
						long duration = System.currentTimeMillis() - begin;
						log.info(replyJson + ",reply,c:" + channelId + ",d:" + duration + ",len:" + mqlen);
						break;
					// report
					case SgipConstants.CMD_REPORT:
						ReportRequest report = new ReportRequest();
						report.decode(buff, buff.length);
						byte[] usernum_b = report.getUserNumber().getBytes();
						int usernum_len = 0;
						for (int i1 = 0; i1 < usernum_b.length && usernum_b[i1] != 0; i1++) {
							usernum_len++;
						}
						byte[] usernum_b1 = new byte[usernum_len];
						System.arraycopy(usernum_b, 0, usernum_b1, 0, usernum_len);
						String userNumber1 = new String(usernum_b1);
						String destMdn = "";

						if (userNumber1.startsWith("86")) {
							destMdn = userNumber1.substring(2);
						} else if (userNumber1.startsWith("+86")) {
							destMdn = userNumber1.substring(3);
						} else {
							destMdn = userNumber1;
						}

						int status = report.getStat();
						// Built from the sequence numbers carried in the report body, not the
						// header, using the same joining as the submit-response seqId.
						String submitSequenceNumber = String.valueOf(report.getSequenceId1())
								+ String.valueOf(String.valueOf(report.getSequenceId2()) + String.valueOf(report.getSequenceId3()));
						int errorCode = report.getErrorCode();

						String desc = "";
						// Stat 0 maps to DELIVRD, which DeliverReportTask counts as a success. Any
						// other stat is replaced by the error code in decimal, so 10 becomes "10".
						if (status == 0) {
							desc = "DELIVRD";
						} else {
							desc = String.valueOf(errorCode);
						}

						DeliverReport deliverReport = new DeliverReport(0L, destMdn, "", submitSequenceNumber, desc);
						String reportJson = JSON.toJSONString(deliverReport);

						// Acknowledged with status 0 before the push to
						// process_sms_report_<channelId>, the same order as for delivers.
						ReportResponse reportresp = new ReportResponse(seq1, seq2, seq3, 0, "");
						ctx.writeAndFlush(Unpooled.copiedBuffer(reportresp.encode()));
						long reportmqlen = JedisUtil.lpush(0, "process_sms_report_" + channelId, reportJson);
						long duration1 = System.currentTimeMillis() - begin;
						log.info(reportJson + ",c:" + channelId + ",d:" + duration1 + ",len:" + reportmqlen);
						break;
					// unbind
					case SgipConstants.CMD_UNBIND:
						// Only replies; the channel stays open and the connection flags are left
						// unchanged.
						UnbindResp unbindresp = new UnbindResp(seq1, seq2, seq3);
						ctx.writeAndFlush(Unpooled.copiedBuffer(unbindresp.encode()));

						break;
					// Other command ids are ignored, with no reply.
					default:
					}
					return;
				} catch (Exception e) {
					// Any decode or dispatch failure logs a formatted dump of the whole PDU and
					// the stack trace; nothing further is sent.
					log.info("error pdu:" + PduFormatter.format(buff));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Closes through the context without clearing any flags, unlike exceptionCaught.
	 */
	public void closeChannel(ChannelHandlerContext ctx) {
		ctx.close();
	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		log.error("SGIPClientHandle Exception:" + cause.getMessage(), cause);
		Attribute<SgipConnection> channelAttr = ctx.channel().attr(SgipConnection.CONN_ATTR_KEY);
		SgipConnection conn = channelAttr.get();
		if (null != conn) {
			log.error("SGIPClientHandle Exception:" + cause.getMessage() + ",channelId=" + conn.getChannelId());
			conn.setConnected(false);
			conn.setBind(false);
		}
		ctx.close();
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
		// Forwarded first; the channel is then closed if it is still open.
		super.channelInactive(ctx);
		Attribute<SgipConnection> channelAttr = ctx.channel().attr(SgipConnection.CONN_ATTR_KEY);
		SgipConnection conn = channelAttr.get();
		if (ctx.channel().isOpen()) {
			ctx.channel().close();
		}
		if (null != conn) {
			log.info("SGIPClientHandle 掉线了~~~~~~ 开启重连机制,channelId=" + conn.getName());
			conn.setConnected(false);
			conn.setBind(false);

			String result = JedisUtil.get("channel_conn_status_" + conn.getChannelId());
			// The status keys are written only when channel_conn_status_<channelId> is missing or
			// empty, so an existing status is kept. Both keys are set to -1 with a 120 expiry.
			if (result == null || "".equals(result)) {
				JedisUtil.setex("channel_conn_status_" + conn.getChannelId(), "-1", 120);

				JedisUtil.setex("channel_subconn_status_" + conn.getName(), "-1", 120);
			}
			String now = LocalDateTime.now().toString();
			// setnx keeps the first recorded time of the outage while the key exists, rather than
			// the latest one.
			JedisUtil.setnx("channel_conn_error_" + conn.getChannelId(), now);
		}

	}

}
