/*
 * Runs one client link to an SMGP gateway over Netty: it opens a TCP channel, sends a Login bind
 * and blocks up to 5 seconds until onBindResp reports the result, and a ConnectWork thread retries
 * every 20 seconds while the link is not both connected and bound. The submit methods build a
 * SubmitPdu, record the pending submit in Redis database 5 under "smt_<channelId>_<sequence>", and
 * hand the bytes to writeBytes; the getsendSubmit variants only queue the record on a caller's
 * pipeline and return the bytes, which the byte-array sendSubmit later writes. When a write fails,
 * the submit is logged with result "99", its Redis records are removed and the window counter
 * shared with other connections is decremented. Link state is published through Redis keys that
 * expire after 120 seconds and through ConnStatusStore, and close() tears down the thread,
 * channel, event loop and queues in that order.
 */
package cn.com.talrolor.sms.channel.smgp.client;

import cn.com.talrolor.sms.channel.bo.Connection;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.cmpp.ByteUtil;
import cn.com.talrolor.sms.channel.cmpp.client.CmppConnection;
import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.queue.SubmitQueue;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.smgp.ActiveTest;
import cn.com.talrolor.sms.channel.smgp.ActiveTestResp;
import cn.com.talrolor.sms.channel.smgp.Login;
import cn.com.talrolor.sms.channel.smgp.LoginResp;
import cn.com.talrolor.sms.channel.smgp.SequenceGenerator;
import cn.com.talrolor.sms.channel.smgp.SubmitPdu;
import cn.com.talrolor.sms.channel.util.ConnStatusStore;
import cn.com.talrolor.sms.channel.util.ErrorConstants;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.ConfigUtil;

import com.alibaba.fastjson.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Pipeline;

public class SmgpConnection implements Connection{

	private static final Logger log = LoggerFactory.getLogger(SmgpConnection.class);

	/**
	 * Read once from configuration when the class loads and shared by every instance; expired is
	 * parsed with Integer.valueOf on each submit, so a non-numeric value makes every save to Redis
	 * fail into the fail log.
	 */
	public static String localPath = ConfigUtil.getString("local.path");
	public static String expired = ConfigUtil.getString("expired");
	/**
	 * When this is "1", the charge terminal of every submit is the calling number; see
	 * createRequest.
	 */
	public static String chargeTermId = ConfigUtil.getString("smgp_ChargeTermID");
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");   
	private static FastDateFormat connTimeFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");

	public String channelId = ConfigUtil.getString("channelId");
	/**
	 * Data coding used when a request carries no msgFmt; 8 if the key is absent.
	 */
	public static int defaultMsgFmt = ConfigUtil.getInt("system_msgFmt",8);

	/**
	 * connected means the TCP channel is up, bound means the gateway accepted the Login; submits
	 * and active tests need both, and ConnectWork retries until both are true.
	 */
	private boolean connected = false;
	private boolean bound = false;
	private boolean idle = true;
	private boolean stop = false; // 是否停止链接
	private ConnectionParameter connParam;
	private long lastUseTime = System.currentTimeMillis();
	private String ip;
	private int port;
	private String localAddress;
	/**
	 * Counter passed in by the caller and possibly shared with other connections; connect() sets
	 * it back to 0 on every new channel, and a failed write decrements it.
	 */
	private AtomicInteger windowSizeLock;
	private String connTime;
	/**
	 * Set by onBindResp before it notifies lock, so connect() can tell a real response from the 5
	 * second timeout.
	 */
	private boolean bindResponded; // bind是否响应

	/**
	 * Reset to 0 by onActiveTestResp; any other change happens outside the shown code through the
	 * setter.
	 */
	private int noHeartbeatNum = 0;

	private SubmitQueue submitRespQue;// 提交应答队列
	private DeliverReportProcessor reportQue;// 状态报告 队列
	private ReplyHandler replyRespQue; 		// 回复消息应答队列

	private Channel channel;
	private ConnStatusStore connStatus = new ConnStatusStore();
	private FailLogWriter failWriter = null; //提交失败日志文件
	private ConnectWork connectWork;
	private FailLogWriter submitRespWriter = null;
	/**
	 * Monitor that connect() waits on for the bind response and that onBindResp notifies.
	 */
	private Object lock = new Object();
	/**
	 * Stored on the channel in connect() so code that only holds the Netty channel can reach this
	 * connection.
	 */
	public static final AttributeKey<SmgpConnection> connAttrKey = AttributeKey.valueOf("smgp_conn");
	private SequenceGenerator smgpSequenceGen;
	private Bootstrap bootstrap = null;
	/**
	 * Each connection owns its own 4-thread group, which close() shuts down.
	 */
	private EventLoopGroup eventLoopGroup = new NioEventLoopGroup(4);
	private String name;
	public AtomicInteger atmi = new AtomicInteger();
	public long lastsendsecond = 0;
	private int index;

	private static final int BUFFER_SIZE_512K = 512 * 1024;

	private static final int BUFFER_SIZE_1M = 1024 * 1024;
	/**
	 * Builds the writers and queues, connects once on the calling thread and only then starts
	 * ConnectWork; connectWork must be assigned before the thread starts because its run loop
	 * synchronizes on that field.
	 */
	public SmgpConnection(ConnectionParameter connParam, String name, SequenceGenerator smgpSequenceGen, AtomicInteger windowSizeLock, int index) {
		try {
			this.connParam = connParam;
			this.smgpSequenceGen = smgpSequenceGen;
			this.channelId = connParam.getChannelId();
			this.ip = connParam.getIp();
			this.port = connParam.getPort();
			this.name = name;
			this.index = index;
			this.windowSizeLock = windowSizeLock;
			this.failWriter = new FailLogWriter(localPath + File.separator + "submit_fail", "recieveTemp_", "_" + channelId, "yyyyMMddHHmm");
			this.replyRespQue = new ReplyHandler(channelId, connParam.getAccessNumber(), connParam);
			this.reportQue = new DeliverReportProcessor(channelId, connParam.getSocketNum(), false);
			this.submitRespQue = new SubmitQueue(channelId, connParam.getSocketNum(), false, windowSizeLock, connParam);
			this.submitRespWriter = new FailLogWriter(localPath + File.separator + "submitresp_fail", "recieveTemp_", "_" + channelId, "yyyyMMddHHmm");
			buildConnection();

			this.connectWork = new ConnectWork();
			connectWork.setName("connwork-" + channelId);
			connectWork.start();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Synchronized so the constructor, ConnectWork and writeBytes never open two channels at once;
	 * the monitor of this is held during the bind wait, but onBindResp does not need it, so the
	 * response can still be handled.
	 */
	public synchronized void connect() {
		try {
			// Nothing to do when the link is already usable; a channel that is connected but not
			// bound falls through and is closed and reopened.
			if (connected && bound) {
				return;
			}
			if (channel != null && channel.isOpen()) {
				channel.close();
				connected = false;
				bound = false;
				log.info(channelId + ",channel is close!");
			}
			// After close() sets stop, any caller reaching here only gets the old channel closed
			// and no new one opened.
			if (!stop) {
				log.info(name + ",bootstrap.connect:" + ip + ":" + port);
				// sync() blocks until the TCP connect finishes or fails; the 5000 ms
				// CONNECT_TIMEOUT_MILLIS bounds it, and a failure throws into the catch below.
				channel = bootstrap.connect(ip, port).sync().channel();
				connected = true;
				channel.attr(connAttrKey).set(SmgpConnection.this);
				localAddress = channel.localAddress().toString();
				if (localAddress != null && localAddress.startsWith("/")) {
					localAddress = localAddress.substring(1);
				}
				windowSizeLock.set(0);
				connTime = connTimeFormat.format(System.currentTimeMillis());
				log.info(name + ",Send Bind: " + localAddress);
				// Cleared before the Login is written so a response from an earlier attempt cannot
				// count for this one.
				bindResponded = false;
				byte[] bindMessage = createBindMessage();
				channel.writeAndFlush(Unpooled.copiedBuffer(bindMessage));
				log.info(name + ",Send Bind Finish");
				long b = System.currentTimeMillis();
				// A single timed wait with no loop: if the response is handled before the wait
				// begins, the notify is missed and the full 5 seconds pass, which is why the flag
				// is read afterwards instead of trusting the wakeup.
				synchronized (lock) {
					lock.wait(5000);
				}
				long d = (System.currentTimeMillis() - b) / 1000;
				log.info(name + ", Bind time:" + d);
				// Only a missing response is handled here; a non-zero bind status was already
				// recorded by onBindResp, which also set bindResponded.
				if (!bindResponded) {
					log.info(channelId + ",等待bindresp超时...:" + ip + ":" + port);
					// Marks the channel and this sub-connection as down (-1) for 120 seconds;
					// setnx keeps the time of the first failure until a successful bind deletes
					// it.
					JedisUtil.setex("channel_conn_status_" + channelId, "-1", 120);
					JedisUtil.setex("channel_subconn_status_" + name, "-1", 120);
					String now = LocalDateTime.now().toString();
					JedisUtil.setnx("channel_conn_error_" + channelId, now);
					connStatus.markDown(channelId);
				}
			}
		} catch (Exception ex) {
			// Any failure, including the connect timeout or an interrupted wait, leaves both flags
			// false so ConnectWork tries again on its next pass.
			log.info(channelId + ",尝试重连失败...:" + ip + ":" + port + "_" + ex.getMessage());
			JedisUtil.setex("channel_conn_status_" + channelId, "-1", 120);
			JedisUtil.setex("channel_subconn_status_" + name, "-1", 120);
			String now = LocalDateTime.now().toString();
			JedisUtil.setnx("channel_conn_error_" + channelId, now);
			connStatus.markDown(channelId);
			connected = false;
			bound = false;
		}
	}
	
	/**
	 * The bootstrap is built once and reused by every later connect(); the high and low
	 * write-buffer marks control when channel.isWritable() turns false and true again, which
	 * writeBytes checks.
	 */
	public void buildConnection() {
		try {
			if (bootstrap == null) {
				bootstrap = new Bootstrap();
				bootstrap.option(ChannelOption.TCP_NODELAY, true);
				bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
				bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO)).handler(new SmgpClientInitializer());
				bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000);
				bootstrap.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, BUFFER_SIZE_1M);// 1M, 默认：64K
				bootstrap.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, BUFFER_SIZE_512K);// 512K，默认：32K
			}
			connect();
			if (connected) {
				log.info("Build Connection success channelId: " + channelId);
			} else {
				log.info("Build Connection fail channelId: " + channelId);
			}
		}catch(Exception e1){
			e1.printStackTrace();
			log.info("连接失败...:" + ip + ":" + port + " / " + channelId);
			JedisUtil.setex("channel_conn_status_" + channelId, "-1", 120);
			JedisUtil.setex("channel_subconn_status_" + name, "-1", 120);
			String now = LocalDateTime.now().toString();
			JedisUtil.setnx("channel_conn_error_" + channelId, now);
			connStatus.markDown(channelId);
		}
	}
	
	/**
	 * 写入
	 */
	private int writeBytes(byte[] sendMessage, int type, String taskId, String mdn, String accessNum) {
		// type 1 skips the bound check, type 2 marks a submit and type 3 an active test or its
		// response; an unusable link triggers one synchronous connect() before giving up with -1.
		if (!connected || ((type != 1) && !bound)) {
			log.info("重新连接！ " + channelId);
			connect();
			if (!connected || ((type != 1) && !bound)) {
				log.info("再次连接失败！ " + channelId);
				return -1;
			} else {
				log.info("连接成功，激活! " + channelId);
			}
		}
		int result = -1;
		
		try {
			lastUseTime = System.currentTimeMillis();
			// When the outbound buffer is above the 1M high-water mark, it waits one second and
			// then writes anyway, without checking again.
			if (channel.isWritable()) {
				channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));
			} else {
				Thread.sleep(1000);
				channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));
			}
			// writeAndFlush is asynchronous, so 0 means the bytes were handed to Netty, not that
			// the gateway received them.
			result = 0;
			if (log.isDebugEnabled()) {
				log.debug(channelId + ByteUtil.dump(sendMessage));
			}
			if (type == 1)
				log.info(" bind socket end");
			if (type == 2) {
				StringBuffer sb = new StringBuffer();
				sb.append(channelId).append(",taskId:").append(taskId).append(",mdn:").append(mdn)
						.append(",acNum:").append(accessNum).append(" socket end ");
				log.info(sb.toString() + localAddress + ",isOpen:" + channel.isOpen()
						+ ",isActive:" + channel.isActive() + ",isRegistered:" + channel.isRegistered()
						+ ",isWritable:" + channel.isWritable());
			} else {
				log.debug(" active test");
			}
			return 0;
		} catch (Exception ex) {
			log.info(channelId + ":" + ByteUtil.dump(sendMessage));
			log.error(channelId + "_" + ex.getMessage(), ex);
			// result is 0 only if the exception came from the logging after the write, so the
			// message was still handed over and success is kept.
			if (result == 0) {
				return result;
			}
			if (type == 2) {
				log.error(channelId + "|" + ErrorConstants.SEND_FAIL + "|send task:" + taskId + ",mdn:" + mdn + ",accessNum:" + accessNum + " fail ! " + ex);
				log.info("再次连接失败！ " + channelId);
				return -1;
			}
		}

		return -1;
	}

	/**
	 * 组装Submit请求
	 */
	public SubmitPdu createRequest(String callMdn, String mdn, byte[] conArr, int total, int index) {
		// Charge terminal choice, in order: config flag "1" gives callMdn; otherwise a non-empty
		// fee terminal on the connection; otherwise the destination. With the flag unset and fee
		// terminal "13800000000", every submit is charged to "13800000000".
		String chargeTermID = mdn;
		if("1".equals(chargeTermId)) {
			chargeTermID = callMdn;
		}else if(connParam.getFeeTerminalId() != null && !"".equals(connParam.getFeeTerminalId())) {
			chargeTermID = connParam.getFeeTerminalId();
		}
		// Each call takes a new sequence number, which becomes the submit's sequence id and Redis
		// key suffix.
		return new SubmitPdu(callMdn, mdn, conArr, total, index, connParam.getServiceType(), connParam.getFeeType(), connParam.getFee(), chargeTermID, smgpSequenceGen.nextSequence());
	}
	
	/**
	 * 组装Submit请求
	 */
	public SubmitPdu createContentRequest(String callMdn, String mdn, String content, String msgFmt) {
		// A non-numeric msgFmt makes Integer.valueOf throw NumberFormatException out of this
		// method; null or "" falls back to defaultMsgFmt.
		int coding = defaultMsgFmt;
		if (msgFmt != null && !"".equals(msgFmt)) {
			coding = Integer.valueOf(msgFmt);
		}
		String chargeTermID = mdn;
		if("1".equals(chargeTermId)) {
			chargeTermID = callMdn;
		}else if(connParam.getFeeTerminalId() != null && !"".equals(connParam.getFeeTerminalId())) {
			chargeTermID = connParam.getFeeTerminalId();
		}
		return new SubmitPdu(callMdn, mdn, content, connParam.getServiceType(), connParam.getFeeType(),
				connParam.getFee(), chargeTermID, smgpSequenceGen.nextSequence(), coding);
	}

	/**
	 * 发送Submit
	 */
	@Override
	public int sendSubmit(SendRequest sendRequest, byte[] conArr, int index) {
		// Saves the pending submit in Redis before writing, so if the save fails the send still
		// goes ahead and the record is only written to the submit_fail log.
		int res = -1;
		String callMdn = sendRequest.getCallMdn();
		String taskId = sendRequest.getTaskId();
		String mdn = sendRequest.getMdn();
		int size = sendRequest.getSize();
		long sendTime = sendRequest.getSendTime();
		SubmitPdu request = this.createRequest(callMdn, mdn, conArr, size, index);
		// The PDU's sequence id is copied into the request and used for the Redis key
		// "smt_<channelId>_<id>", e.g. "smt_C01_1234".
		String id = String.valueOf(request.getHeader().getSequenceId().getValue());
		sendRequest.setSequenceId(id);
		// A sendTime already set (non-zero) is kept, so a resent request keeps its first send
		// time.
		if(sendTime == 0) {
			sendRequest.setSendTime(System.currentTimeMillis());
		}
		// The request is serialized and parsed back only to drop contentByte, so the log line
		// leaves out the raw message bytes.
		JSONObject json = JSONObject.parseObject( JSONObject.toJSONString(sendRequest));  
		json.remove("contentByte");
		String sendR = json.toJSONString();
		log.info(sendR);
		String key = "smt_" + channelId + "_" + id;
		try {
			CmppConnection.saveSubmitToDatabase(5, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
		} catch (Exception e1) {
			log.error(sendR + "_" + e1.getMessage(), e1);
			this.failWriter.write(sendR);
		}
		res = this.sendTask(callMdn, mdn, request.toBytes(), taskId);
		// On a failed write the submit is closed out at once: result "99", msgId set to the
		// sequence id, written to the submit log, and its pending key, its entry in the
		// submit_timeout hash and its window slot released.
		if (res == -1) {
			sendRequest.setResult("99");
			sendRequest.setMsgId(id);
			try {
				this.submitRespQue.writeSubmitLog(sendRequest);
				JedisUtil.del(5, new String[] { key });
				JedisUtil.hdel(5, "submit_timeout_" + channelId, new String[]{ key });
				windowSizeLock.decrementAndGet();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return res;
	}

	/**
	 * Same flow as the byte-array sendSubmit, but the PDU is built from text with the request's
	 * msgFmt coding.
	 */
	@Override
	public int sendSubmit(SendRequest sendRequest, String content) {
		int res = -1;
		String callMdn = sendRequest.getCallMdn();
		
		String mdn = sendRequest.getMdn();
		String taskId = sendRequest.getTaskId();
		long sendTime = sendRequest.getSendTime();
		SubmitPdu request = createContentRequest(callMdn, mdn, content, sendRequest.getMsgFmt());
		String id = String.valueOf(request.getHeader().getSequenceId().getValue());
		 sendRequest.setSequenceId(id);;
		if(sendTime == 0) {
			sendRequest.setSendTime(System.currentTimeMillis());
		}
		JSONObject json = JSONObject.parseObject( JSONObject.toJSONString(sendRequest));  
		json.remove("contentByte");
		String sendR = json.toJSONString();
		log.info(sendR);
		String key = "smt_" + channelId + "_" + id;
		try {
			CmppConnection.saveSubmitToDatabase(5, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
		} catch (Exception e1) {
			log.error(sendR + "_" + e1.getMessage(), e1);
			this.failWriter.write(sendR);
		}
		res = this.sendTask(callMdn, mdn, request.toBytes(), taskId);
		if (res == -1) {
			sendRequest.setResult("99");
			sendRequest.setMsgId(id);
			try {
				this.submitRespQue.writeSubmitLog(sendRequest);
				JedisUtil.del(5, new String[] { key });
				JedisUtil.hdel(5, "submit_timeout_" + channelId, new String[]{ key });
				windowSizeLock.decrementAndGet();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return res;
	}
	/**
	 * Prepares a submit for a batched send: the Redis record goes onto the caller's pipeline
	 * instead of being written now, and the PDU bytes are returned for the caller to send later,
	 * e.g. through sendSubmit(SendRequest, byte[]).
	 */
	@Override
	public byte[] getsendSubmit(SendRequest sendRequest, byte[] conArr, int index, Pipeline pipeline) {
		int res = -1;
		String callMdn = sendRequest.getCallMdn();
		String taskId = sendRequest.getTaskId();
		String mdn = sendRequest.getMdn();
		int size = sendRequest.getSize();
		long sendTime = sendRequest.getSendTime();
		
		String newCallmdn = callMdn;
		String is_only_expand = connParam.getIs_only_expand();
		// With is_only_expand "1", the source sent to the gateway keeps only the part after the
		// access number's length; access number "10690001" and callMdn "1069000123" give "23", and
		// a callMdn no longer than the access number gives "". The cut is by length only, without
		// checking that callMdn starts with the access number.
		if("1".equals(is_only_expand)) {//走扩展码拆分
			String accessNumber = connParam.getAccessNumber();
			if(accessNumber!=null) {
				if(accessNumber.length()>=callMdn.length()) {
					newCallmdn = "";
				}else {
					newCallmdn = callMdn.substring(accessNumber.length());
				}
			}
		}
		
		SubmitPdu request = this.createRequest(newCallmdn, mdn, conArr, size, index);
		
		String id = String.valueOf(request.getHeader().getSequenceId().getValue());
		// The sequence id stored on the request here is what sendSubmit(SendRequest, byte[]) later
		// uses to find and delete the Redis key if the write fails.
		sendRequest.setSequenceId(id);
		if(sendTime == 0) {
			sendRequest.setSendTime(System.currentTimeMillis());
		}
		JSONObject json = JSONObject.parseObject( JSONObject.toJSONString(sendRequest));  
		json.remove("contentByte");
		String sendR = json.toJSONString();
		log.info(sendR);
		String key = "smt_" + channelId + "_" + id;
		
		try {
			CmppConnection.saveSubmitToPipeline(pipeline, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
		} catch (Exception e) {
			log.error(sendR + "_" + e.getMessage(), e);
			this.failWriter.write(sendR);
		}
		
		return request.toBytes();
	}

	/**
	 * Text version of the pipeline preparation above, with the same source cutting and the
	 * request's msgFmt coding.
	 */
	@Override
	public byte[] getsendSubmit(SendRequest sendRequest, String content,  Pipeline pipeline) {
		int res = -1;
		String callMdn = sendRequest.getCallMdn();
		String mdn = sendRequest.getMdn();
		String taskId = sendRequest.getTaskId();
		long sendTime = sendRequest.getSendTime();
		
		String newCallmdn = callMdn;
		String is_only_expand = connParam.getIs_only_expand();
		if("1".equals(is_only_expand)) {//走扩展码拆分
			String accessNumber = connParam.getAccessNumber();
			if(accessNumber!=null) {
				if(accessNumber.length()>=callMdn.length()) {
					newCallmdn = "";
				}else {
					newCallmdn = callMdn.substring(accessNumber.length());
				}
			}
		}
		
		SubmitPdu request = createContentRequest(newCallmdn, mdn, content, sendRequest.getMsgFmt());
		
		String id = String.valueOf(request.getHeader().getSequenceId().getValue());
		sendRequest.setSequenceId(id);
		if(sendTime == 0) {
			sendRequest.setSendTime(System.currentTimeMillis());
		}
		JSONObject json = JSONObject.parseObject( JSONObject.toJSONString(sendRequest));  
		json.remove("contentByte");
		String sendR = json.toJSONString();
		log.info(sendR);
		String key = "smt_" + channelId + "_" + id;
		
		try {
			CmppConnection.saveSubmitToPipeline(pipeline, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
		} catch (Exception e) {
			log.error(sendR + "_" + e.getMessage(), e);
			this.failWriter.write(sendR);
		}
		return request.toBytes();
	}

	/**
	 * Sends bytes already built by getsendSubmit; no new sequence number is taken, and the failure
	 * cleanup rebuilds the Redis key from the sequence id saved on the request.
	 */
	@Override
	public int sendSubmit(SendRequest sendRequest, byte[] buff_in) {
		int res = -1;
		String callMdn = sendRequest.getCallMdn();
		String mdn = sendRequest.getMdn();
		String taskId = sendRequest.getTaskId();
		
		String newCallmdn = callMdn;
		String is_only_expand = connParam.getIs_only_expand();
		if("1".equals(is_only_expand)) {//走扩展码拆分
			String accessNumber = connParam.getAccessNumber();
			if(accessNumber!=null) {
				if(accessNumber.length()>=callMdn.length()) {
					newCallmdn = "";
				}else {
					newCallmdn = callMdn.substring(accessNumber.length());
				}
			}
		}
		
		res = sendTask(callMdn, mdn, buff_in, taskId);
		if (res == -1) {
			String id = sendRequest.getSequenceId();
			String key = "smt_" + channelId + "_" + id;
			sendRequest.setResult("99");
			sendRequest.setMsgId(id);
			try {
				submitRespQue.writeSubmitLog(sendRequest);
				JedisUtil.del(5, new String[] { key });
				JedisUtil.hdel(5, "submit_timeout_" + channelId, new String[]{ key });
				windowSizeLock.decrementAndGet();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * 发送请求
	 */
	public int sendTask(String sourceMdn, String mdn, byte[] buff_in, String taskId) {
		// Every submit path goes through here as a type 2 write; the source number is passed only
		// for logging.
		int result = -1;

		result = writeBytes(buff_in, 2, taskId, mdn, sourceMdn);

		return result;
	}

	/**
	 * 创建bind请求
	 */
	public byte[] createBindMessage() {
		// Takes a new sequence number for each bind, so every reconnect sends a fresh Login.
		String systemID = connParam.getLogin();
		String password = connParam.getPassword();
		Login request = new Login(systemID, password, smgpSequenceGen.nextSequence());
		log.info("bind channelId:" + channelId + "," + systemID);
		return request.toBytes();

	}

	/**
	 * bind请求返回
	 */
	public void onBindResp(byte[] responseByte) {
		// A null response does nothing: no flag and no notify, so connect() waits the full 5
		// seconds and treats the bind as timed out.
		LoginResp response = new LoginResp();
		if (responseByte != null) {
			int sz = response.decode(responseByte, responseByte.length);
			long result = response.getStatus();
			log.info("Connection channelId:" + channelId + " BindResp[" + sz + "] result:" + result);
			// Status 0 is the only success; it clears all three Redis status keys, including the
			// recorded first failure time.
			if (result == 0) {
				bound = true;
				connStatus.markUp(channelId);

				JedisUtil.del(new String[] { "channel_conn_status_" + channelId });
				JedisUtil.del(new String[] { "channel_subconn_status_" + name });
				JedisUtil.del(new String[] { "channel_conn_error_" + channelId });

			} else {
				bound = false;
				connStatus.markDown(channelId);
				// The gateway's status code is published in place of -1, and the channel is closed
				// so the next ConnectWork pass connects again from scratch.
				JedisUtil.setex("channel_conn_status_" + channelId, result + "", 120);
				JedisUtil.setex("channel_subconn_status_" + name, result + "", 120);
				String now = LocalDateTime.now().toString();
				JedisUtil.setnx("channel_conn_error_" + channelId, now);
				if (channel != null) {
					channel.close();
					connected = false;
				}
			}
			// Set for success and failure alike, after bound has its value, so connect() sees a
			// response and no timeout.
			bindResponded = true;
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/**
	 * 激活响应
	 */
	public void onActiveTestResp(byte[] responseByte) {
		// Any response resets the counter to zero, whatever its bytes hold.
		noHeartbeatNum = 0;
	}

	/**
	 * 激活请求
	 */
	public int sendActiveTest() {
		// Uses a new sequence number; as a type 3 write it reconnects first if the link is not
		// bound.
		int result = -1;
		byte[] buff_in = buildActiveTest();
		result = writeBytes(buff_in, 3, null, null, null);

		return result;
	}

	/**
	 * 按seqId发送激活响应
	 */
	public int sendActiveTestResp(String seqId) {
		// Answers the gateway's active test by echoing its sequence id instead of taking a new
		// one.
		int result = -1;
		byte[] buff_in = buildActiveTestResp(seqId);
		result = writeBytes(buff_in, 3, null, null, null);
		return result;
	}

	/**
	 * 构建激活请求
	 */
	public byte[] buildActiveTest() {
		return new ActiveTest(smgpSequenceGen.nextSequence()).toBytes();
	}

	/**
	 * 按seqId构建激活响应
	 */
	public byte[] buildActiveTestResp(String seqId) {
		// seqId must be a decimal number; otherwise Long.valueOf throws NumberFormatException to
		// the caller.
		ActiveTestResp request = new ActiveTestResp(Long.valueOf(seqId).longValue());
		byte[] buff_in = request.toBytes();
		log.debug(ByteUtil.dump(buff_in));
		return buff_in;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	@Override
	public boolean isBind() {
		return bound;
	}

	public void setBind(boolean isBind) {
		bound = isBind;
	}

	public boolean isIdle() {
		return idle;
	}

	public void setIdle(boolean isIdle) {
		idle = isIdle;
	}

	public long getLastUseTime() {
		return lastUseTime;
	}

	public void setLastUseTime(long lastUseDate) {
		lastUseTime = lastUseDate;
	}

	@Override
	public void setWork(WaitToSendQue.PoolWorker work) {
	}

	public int getNoHeartbeatNum() {
		return noHeartbeatNum;
	}

	public void setNoHeartbeatNum(int noHeartbeat_num) {
		noHeartbeatNum = noHeartbeat_num;
	}

	/**
	 * 重连线程
	 */
	public class ConnectWork extends Thread {
		/**
		 * This flag shadows the outer stop field, so close() must set both: the outer one stops
		 * connect() and this one ends the loop.
		 */
		private boolean stop = false;
		@Override
		public void run() {
			while (!stop) {
				try {
					synchronized (connectWork) {
						// Sleeps up to 20 seconds per pass; close() notifies this object to wake
						// it early so the loop sees stop without waiting.
						wait(20000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// connect() runs on this thread and can block for the TCP timeout plus the 5
				// second bind wait.
				if (!(connected && bound) && !stop) {
					log.info("ConnectWork:" + name + ",isConnected:" + connected + ",isBind:" + bound + ",stop:" + stop);
					connect();
				}
			}

			log.info(channelId + ",ConnectWork stop");
		}

		public void close() {
			this.stop = true;
		}
	}

	/**
	 * The outer stop is set first so a connect() that ConnectWork starts during shutdown opens no
	 * new channel; bound is cleared so writes stop taking the ready path.
	 */
	@Override
	public void close() {
		this.stop = true;
		log.info(name + " stop:" + stop);
		try {
			this.bound = false;
			log.info(name + ",start close connectWork Thread:" + connectWork.getName());
			if (connectWork != null) {
				connectWork.close();
				synchronized (connectWork) {
					connectWork.notify();
				}
				log.info(name + ",end close reconnect Thread:" + connectWork.getName());
			}
			closeChannel();
			// The stop flag above stays set, so no later connect() uses this group again.
			eventLoopGroup.shutdownGracefully();
			if (replyRespQue != null)
				replyRespQue.close();
			if (submitRespQue != null)
				submitRespQue.close();
			if (reportQue != null)
				reportQue.close();
			log.info(name + ",socket is close!");
		} catch (Exception e1) {
			log.info(name + ",socket is close!");
		}
	}

	/**
	 * Failures while closing are logged and swallowed so close() still goes on to shut down the
	 * event loop and queues.
	 */
	private void closeChannel() {
		try {
			if (channel != null) {
				try {
					log.info(name + ",channel.close() start");
					channel.close();
					log.info(name + ",channel.close() end");
				} catch (Exception ex) {
					log.error(name + ",关闭channel出错，reason:" + ex.getMessage());
				}
			}
		} catch (Exception ex) {
			log.error(name + ",关闭channel出错，reason:" + ex.getMessage());
		}
	}

	public FailLogWriter getSubmitRespWriter() {
		return submitRespWriter;
	}

	public void setSubmitRespWriter(FailLogWriter submitRespWriter) {
		this.submitRespWriter = submitRespWriter;
	}

	@Override
	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public ConnectionParameter getConnParam() {
		return connParam;
	}

	/**
	 * Pushes the new parameters to the reply and submit queues as well; the report queue keeps the
	 * parameters it was built with.
	 */
	@Override
	public void setConnParam(ConnectionParameter connParam) {
		this.connParam = connParam;
		this.replyRespQue.setAccessNum(connParam.getAccessNumber());
		this.replyRespQue.setConnParam(connParam);
		this.submitRespQue.setConnParam(connParam);
	}

	public SubmitQueue getSubmitRespQue() {
		return submitRespQue;
	}

	public void setSubmitRespQue(SubmitQueue waitToWriteSubmitRespQue) {
		this.submitRespQue = waitToWriteSubmitRespQue;
	}

	public DeliverReportProcessor getReportQue() {
		return reportQue;
	}

	public void setReportQue(DeliverReportProcessor waitToWriteReportQue) {
		this.reportQue = waitToWriteReportQue;
	}

	public ReplyHandler getReplyRespQue() {
		return replyRespQue;
	}

	public void setReplyRespQue(ReplyHandler waitToWriteReplyRespQue) {
		this.replyRespQue = waitToWriteReplyRespQue;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getLocalAddress() {
		return localAddress;
	}

	@Override
	public String getConnTime() {
		return connTime;
	}

	public AtomicInteger getWindowLock() {
		return windowSizeLock;
	}

	@Override
	public AtomicInteger getAtmi() {
		return atmi;
	}

	@Override
	public void setAtmi(AtomicInteger atmi) {
		this.atmi = atmi;
	}

	@Override
	public long getLastsendsecond() {
		return lastsendsecond;
	}

	@Override
	public void setLastsendsecond(long lastsendsecond) {
		this.lastsendsecond = lastsendsecond;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns the same shared AtomicInteger as getWindowLock, typed as Object.
	 */
	@Override
	public Object getWindowSizeLock() {
		return getWindowLock();
	}
}
