/*
 * Netty inbound handler that decodes each received SMGP frame and dispatches it by command id.
 * Decoding runs on a static submit pool shared by every handler instance. Follow-up work for
 * uplink replies, delivery reports and submit responses is queued on a second static work pool as
 * ReplyTask, ReportTask and SubmitTask. Deliver frames are acknowledged on the channel before
 * dispatch, active tests are answered with the received sequence id, and login and active-test
 * responses go to the SmgpConnection stored on the channel. Errors and disconnects clear the
 * connection flags, and a disconnect also records the state in Redis.
 */
package cn.com.talrolor.sms.channel.smgp.client;

import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.cmpp.client.NamedThreadFactory;
import cn.com.talrolor.sms.channel.smgp.ActiveTest;
import cn.com.talrolor.sms.channel.smgp.CmdConstants;
import cn.com.talrolor.sms.channel.smgp.Deliver;
import cn.com.talrolor.sms.channel.smgp.DeliverResp;
import cn.com.talrolor.sms.channel.smgp.DeliveryReport;
import cn.com.talrolor.sms.channel.smgp.Header;
import cn.com.talrolor.sms.channel.smgp.SubmitRespPdu;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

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

public class SmgpClientHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory
			.getLogger(SmgpClientHandler.class);
	/**
	 * Both pools have a fixed thread count from configuration (default 200) and unbounded queues.
	 * Frames are therefore queued rather than rejected while the pools run, and a backlog shows
	 * only as queue growth.
	 */
	private static int submitThreadSize = ConfigUtil.getInt("submitRespThread",
			200);
	public static LinkedBlockingQueue<Runnable> submitQueue = new LinkedBlockingQueue<>();
	public static NamedThreadFactory submitThreadFactory = new NamedThreadFactory(
			"smgp");
	private static ExecutorService submitExecutor = new ThreadPoolExecutor(
			submitThreadSize, submitThreadSize, 0L, TimeUnit.MILLISECONDS,
			submitQueue, submitThreadFactory);

	/**
	 * These are per handler instance and limit the backlog log lines to one per minute for each
	 * queue.
	 */
	private long lastSubmitLogMinute = 0;
	private long lastWorkLogMinute = 0;

	public static int workThreadSize = ConfigUtil.getInt(
			"workThreadSize", 200);
	public static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
	public static NamedThreadFactory workThreadFactory = new NamedThreadFactory(
			"work");
	private static ExecutorService workExecutor = new ThreadPoolExecutor(
			workThreadSize, workThreadSize, 0L, TimeUnit.MILLISECONDS,
			workQueue, workThreadFactory);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object source)
			throws Exception {
		Attribute<SmgpConnection> channelAttr = ctx.channel().attr(
				SmgpConnection.connAttrKey);
		// The connection attribute must be set before any frame arrives; if it is null, the call
		// to getChannelId fails before any work is queued.
		SmgpConnection conn = channelAttr.get();
		String channelId = conn.getChannelId();

		// Once the submit queue reaches 1000, its depth is logged at most once per wall-clock
		// minute. Two reads in minute 5 both compute 5, but only the first one logs.
		if (submitQueue.size() >= 1000) {
			long submitMinute = System.currentTimeMillis() / 1000 / 60;
			if (submitMinute != lastSubmitLogMinute) {
				log.info(channelId + ",smgp poolsize:" + submitQueue.size());
				lastSubmitLogMinute = submitMinute;
			}
		}

		if (workQueue.size() >= 2000) {
			long workMinute = System.currentTimeMillis() / 1000 / 60;
			if (workMinute != lastWorkLogMinute) {
				log.info(channelId + ",smgp work poolsize:" + workQueue.size());
				lastWorkLogMinute = workMinute;
			}
		}

		// Each frame is handled on a pool thread, so frames from one channel may be decoded
		// concurrently and out of arrival order.
		submitExecutor.execute(new Runnable() {
			@Override
			public void run() {
				int length = -2;
				// source must be a byte array holding one whole frame; the cast fails for anything
				// else.
				byte[] buff = (byte[]) source;
				try {
					System.currentTimeMillis();
					Header header = new Header();
					int ret = header.parse(buff, buff.length);
					// A header that fails to parse closes the whole connection, not just this
					// frame.
					if (ret < 0) {
						closeContext(ctx);
						return;
					}

					conn.getConnParam();
					int cmd = header.getCommandId().getValue();
					length = header.getTotalLength().getValue();

					// If the declared total length is longer than the bytes received, or is zero,
					// the frame is dropped with no reply and no log.
					if (length > buff.length) {
						return;
					}
					if (length == 0) {
						return;
					}

					switch (cmd) {
					case CmdConstants.CMD_DELIVER:
						Deliver deliver = new Deliver();
						deliver.parse(buff, buff.length);
						byte[] msgContentArr = deliver.getMsgContent();
						byte[] msg_Id = deliver.getMsgId();
						long isReport = deliver.getIsReport();
						int sequence_ID = deliver.getHeader().getSequenceId()
								.getValue();
						String callMdn = deliver.getDestId();
						String srcMdn = deliver.getSrcTerminalId();
						// 根据isReport判断接收到的数据是Deliver还是Report
						String msgID = cn.com.talrolor.sms.channel.util.ChannelUtil.formatMsgId(msg_Id);

						// The acknowledgement is written before the content is processed, so the
						// gateway gets its response even if the dispatch below fails.
						DeliverResp resp = new DeliverResp(msgID, sequence_ID);
						byte[] buff_in = resp.toBytes();
						try {
							ctx.writeAndFlush(Unpooled.copiedBuffer(buff_in));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A leading "86" is stripped: "8612345" becomes "12345".
						if (srcMdn.startsWith("86")) {
							srcMdn = srcMdn.substring(2);
						}
						// isReport 0 is an uplink reply and 1 a delivery report. Other values are
						// acknowledged but not dispatched.
						if (isReport == 0) {
							long msgFmt = deliver.getMsgFormat();
							DeliverReply deliverReply = new DeliverReply(
									srcMdn, msgContentArr, callMdn, msgID,
									String.valueOf(msgFmt));
							String replyJson = JSON.toJSONString(deliverReply);
							ReplyTask replyWorkThread = new ReplyTask(
									conn.getReplyRespQue(), channelId, replyJson);
							workExecutor.execute(replyWorkThread);
							log.info(replyJson + ",reply,c:" + channelId + ",len:" + workQueue.size());
						}
					
						
						if (isReport == 1) {
							DeliveryReport report = new DeliveryReport();
							report.parse(msgContentArr);
							String id = report.getMsgId();
							String status = report.getStat();
							String err = report.getErr();
							String txt = report.getTxt();
							// Normalises the status. Any status containing DELIVRD becomes
							// DELIVRD. A listed failure status with a non-empty err is replaced by
							// err. Otherwise err is appended, so EXPIRED with err 006 becomes
							// EXPIRED006, and a null err appends "null".
							if(status.contains("DELIVRD")){//成功的状态
								status = "DELIVRD";
							}else if("UNDELIV".equalsIgnoreCase(status)&&err!=null&&!"".equals(err)){
								status = err;
							}else if("RESPERR".equalsIgnoreCase(status)&&err!=null&&!"".equals(err)){
								status = err;
							}else if("REJECTD".equalsIgnoreCase(status)&&err!=null&&!"".equals(err)){
								status = err;
							}else if("UNKNOWN".equalsIgnoreCase(status)&&err!=null&&!"".equals(err)){
								status = err;
							}else if("UNKNOWN".equalsIgnoreCase(status)&&err!=null&&!"".equals(err)){
								status = err;
							}else if("CHEKREG".equalsIgnoreCase(status)&&err!=null&&!"".equals(err)){
								status = err;
							}else{
								status = status + err;
							}
							
							ReportTask reportWorkThread = new ReportTask(
									conn, channelId,
									srcMdn, callMdn, id, status);
							workExecutor.execute(reportWorkThread);
							
							// RESULT only feeds the log line; the task itself receives the
							// normalised status.
							String result = "RESULT=1";
							if(status.contains("DELIVRD")){//成功的状态
								result = "RESULT=0";
							}
							
							log.info("status:" + report.getStat() + ",err:"+err+",txt:"+txt+",len:" + workQueue.size()
									+ "~report:MESSAGEID=" + id
									+ "\tCHANNELID=" + channelId + "\tCALLMDN="
									+ callMdn + "\tMDN=" + srcMdn + "\t"+result+"\tARRIVE_TIME="
									+ cn.com.talrolor.sms.channel.util.DateUtil.dateFormat
											.format(System
													.currentTimeMillis())
									+ "\tDESC="
									+ status);
						}
						break;

					case CmdConstants.CMD_SUBMIT_RESP:
						SubmitRespPdu response = new SubmitRespPdu();
						int parseResult = response.parse(buff, buff.length);
						// A failed parse, from a short frame or another command id, drops the
						// response silently.
						if (parseResult < 0) {
							return;
						}
						byte[] msgId = response.getMsgId();
						cn.com.talrolor.sms.channel.util.ChannelUtil.formatMsgId(msgId);
						String seqId = String.valueOf(response.getHeader()
								.getSequenceId().getValue());
						long result = response.getResult();
						// The sequence id is passed as a string and msgId as raw bytes.
						SubmitTask submitWorkThread = new SubmitTask(conn,
								seqId, result, msgId);
						workExecutor.execute(submitWorkThread);
						log.info("seqId:" + seqId
								+ ",msgId:" + cn.com.talrolor.sms.channel.util.ByteUtil.bytesToString(msgId)
								+ ",result:" + result
								+ ",submit,c:" + channelId + ",len:"
								+ workQueue.size());
						break;
					case CmdConstants.CMD_ACTIVE_TEST:
						ActiveTest active = new ActiveTest();
						active.parse(buff, buff.length);
						String seq_id = String.valueOf(active.getHeader()
								.getSequenceId().getValue());
						// The reply reuses the sequence id of the received active test.
						byte[] active_buff_in = conn.buildActiveTestResp(seq_id);
						ctx.writeAndFlush(Unpooled.copiedBuffer(active_buff_in));
						break;
					case CmdConstants.CMD_ACTIVE_TEST_RESP:
						// The connection handles active-test and login responses. Any other
						// command id matches no case and is ignored.
						conn.onActiveTestResp(buff);
						break;
					case CmdConstants.CMD_LOGIN_RESP:
						conn.onBindResp(buff);
						break;
					}

				} catch (Exception e) {
					// Any exception is logged with the formatted frame and does not close the
					// channel.
					log.error("error pdu:" + PduFormatter.format(buff));
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 在异常中关闭连接上下文
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		log.error("SMGPClientHandle Exception:" + cause.getMessage(), cause);
		// When the connection attribute is unset, the channel is closed without clearing any flags.
		Attribute<SmgpConnection> channelAttr = ctx.channel().attr(
				SmgpConnection.connAttrKey);
		SmgpConnection conn = channelAttr.get();
		if (conn != null) {
			log.error("SMGPClientHandle Exception:" + cause.getMessage()
					+ ",channelId=" + conn.getChannelId());
			conn.setConnected(false);
			conn.setBind(false);
		}

		ctx.close();
	}

	/**
	 * Closes the channel if it is still open. Then it clears the connection flags and writes the
	 * same Redis status and error keys that HeartbeatHandler writes on disconnect.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		Attribute<SmgpConnection> channelAttr = ctx.channel().attr(
				SmgpConnection.connAttrKey);
		SmgpConnection conn = channelAttr.get();

		if (ctx.channel().isOpen()) {
			ctx.channel().close();
		}
		if (conn != null) {
			log.info("SMGPClientHandle 掉线了~~~~~~ 开启重连机制,channelId=" + conn.getName());
			conn.setConnected(false);
			conn.setBind(false);
			String result = JedisUtil.get("channel_conn_status_"
					+ conn.getChannelId());
			if (result == null || "".equals(result)) {// 设置一个存活时间的
				JedisUtil.setex(
						"channel_conn_status_" + conn.getChannelId(), "-1", 2 * 60);
				JedisUtil.setex(
						"channel_subconn_status_" + conn.getName(), "-1", 2 * 60);
			}
			String now = LocalDateTime.now().toString();
			JedisUtil.setnx("channel_conn_error_" + conn.getChannelId(),
					now);
		}
	}

	/**
	 * Only closes the context; it is called when a received header fails to parse.
	 */
	public void closeContext(ChannelHandlerContext ctx) {
		ctx.close();
	}

}
