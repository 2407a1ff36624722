/*
 * Drains one channel's outbound SMS queue from a Redis list, screens each JSON message, turns it
 * into protocol submit PDUs and sends them over one or more connections while holding a per-second
 * rate. The constructor picks the connection class from the channel type and starts PoolWorker
 * threads, plus a SpeedWorker that handles submit responses queued for resending. Each popped
 * batch goes through sendMsg: a whitelist lets a number skip limitCallMdn, limitWord and limit,
 * and rejected messages are recorded with a result code by writeRecord. Accepted messages are
 * split by processObject, encoded by getCacheSmsSendRequest and throttled by sleepSomeTime or
 * oldsleepSomeTime before sendSubmit. setConnectionParam and addOrDeductConnectNum retune a
 * running instance, and close() stops its threads and connections.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.Connection;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.bo.SendRequestAndBytes;
import cn.com.talrolor.sms.channel.cmpp.Gsm7BitSplitter;
import cn.com.talrolor.sms.channel.cmpp.Gsm7BitLongSplitter;
import cn.com.talrolor.sms.channel.cmpp.UcsSplitter;
import cn.com.talrolor.sms.channel.cmpp.SerialNumberGenerator;
import cn.com.talrolor.sms.channel.cmpp.client.CmppConnection;
import cn.com.talrolor.sms.channel.main.WhiteListLoader;
import cn.com.talrolor.sms.channel.main.CallMdnLimitLoader;
import cn.com.talrolor.sms.channel.main.ChannelMdnLimitLoader;
import cn.com.talrolor.sms.channel.main.ChannelWordLoader;
import cn.com.talrolor.sms.channel.main.LoopMdnManager;
import cn.com.talrolor.sms.channel.main.PhonePoolChannelLoader;
import cn.com.talrolor.sms.channel.main.SpConfigLoader;
import cn.com.talrolor.sms.channel.mq.MqSenderFactory;
import cn.com.talrolor.sms.channel.sgip.SequenceGenerator;
import cn.com.talrolor.sms.channel.sgip.client.SgipConnection;
import cn.com.talrolor.sms.channel.sgip.server.ReportServer;
import cn.com.talrolor.sms.channel.smgp.client.SmgpConnection;
import cn.com.talrolor.sms.channel.smpp.SmppIdGenerator;
import cn.com.talrolor.sms.channel.smpp.client.SmppConnection;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.GsmCharsetProvider;
import cn.com.talrolor.sms.channel.util.MsgCharsetUtil;
import cn.com.talrolor.sms.channel.util.ChannelInitHelper;
import cn.com.talrolor.sms.channel.util.SignUtil;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.ByteUtil;
import cn.com.talrolor.sms.channel.util.ErrorConstants;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * One instance serves one channel id (paId); its inner worker classes read the outer fields, so
 * connectionParam changes are seen on their next loop pass.
 */
public class WaitToSendQue {
	private static final Logger log = LoggerFactory.getLogger(WaitToSendQue.class);
	/**
	 * GSM 7-bit charset, used by get160byteLen to measure how many bytes an English text takes.
	 */
	private static CharsetProvider charsetProvider = new GsmCharsetProvider();
	private static Charset charset = charsetProvider.charsetForName("X-Gsm7Bit");
	private List<PoolWorker> poolWorkers = new ArrayList<PoolWorker>();
	private List<Connection> connections = new ArrayList<Connection>();
	
	/**
	 * Redis database index that holds the outbound queues; the queue key is mq_prefix followed by
	 * the channel id, for example "pm_" plus paId.
	 */
	private static int  CHANNEL_QUEUE_INDEX = 3;
	private static String mq_prefix = "pm_";
	
	public static AccessNumberRegistry loaderAccNumHandler = AccessNumberRegistry.getInstance();
	
	private String paId;
	/**
	 * Monitor that PoolWorker.resumeWork and PoolWorker.close notify on; it is shared by every
	 * worker of this instance.
	 */
	private Object lock = new Object();
	private ConnectionParameter connectionParam;
	private ReportServer sgipServer;
	/**
	 * Connection count after clamping socketNum to 1..100; addOrDeductConnectNum compares new
	 * counts against it and updates it.
	 */
	private int connectNum = 1;
	/**
	 * atmi counts sends within the epoch second held in lastsendsecond; both belong to the
	 * channel-wide limiter oldsleepSomeTime.
	 */
	private AtomicInteger atmi = new AtomicInteger();
	private long lastsendsecond = 0l;
	/**
	 * Milliseconds a PoolWorker sleeps once it finds the queue empty, before it polls the length
	 * again.
	 */
	public static int send_thread_sleep = ConfigUtil.getInt("send_thread_sleep", 100);
	
	/**
	 * Minute-resolution stamp used to build the per-minute alarm counter keys in smsChannelAlarm.
	 */
	private static FastDateFormat fst1 = FastDateFormat.getInstance("yyyyMMddHHmm");
	private SpeedWorker speedWorker;
	private FailLogWriter submitRespWriter = null;
	private static String destDir = ConfigUtil.getValue("ftp.path");
	private static String fail_path = ConfigUtil.getValue("fail_path")+"/submit";
	private static ChannelInitHelper mdnRegexUtil = ChannelInitHelper.getInstance();
	
	/**
	 * The id lists below are comma-separated strings and are tested with String.contains, so any
	 * substring of the raw string counts as a match, commas included.
	 */
	private static String yun_mas_template_channel = ConfigUtil.getString("yun_mas_template_channel", "");
	private static String channelid_160byte = ConfigUtil.getString("channelid_160byte", "");
	private static String channelid_loopmdn = ConfigUtil.getString("channelid_loopmdn", "");
	private static String gongmian_wuliu_sp = ConfigUtil.getString("gongmian_wuliu_sp", "");
	private static String gongmian_wuliu_channel = ConfigUtil.getString("gongmian_wuliu_channel", "");
	/**
	 * Poll interval in milliseconds while a worker waits for the submit window to free up; a wait
	 * gives up after 100 polls, so 100 ms gives at most about 10 seconds.
	 */
	private static Integer windows_sleep_time = ConfigUtil.getInt("windows_sleep_time", 100);
	/**
	 * TTL in seconds for cached submit requests in cacheSubmit; it is parsed with Integer.valueOf
	 * on every call.
	 */
	public static String expired = ConfigUtil.getValue("expired");
	/**
	 * Number of RPOPs pipelined per round once the queue holds at least this many entries.
	 */
	private static Integer mq_batch_size = ConfigUtil.getInt("mq_batch_size", 10);
	private FailLogWriter fail_writer = null;
	/**
	 * sdf gives the yyyyMMdd part of the stat_ keys, sdf2 the MMdd part of the per-number limit
	 * counters, and sdf1 the HHmmss value that limit compares with its begin/end window.
	 */
	public static FastDateFormat sdf=FastDateFormat.getInstance("yyyyMMdd");
	public static FastDateFormat sdf2=FastDateFormat.getInstance("MMdd");
	public static FastDateFormat sdf1=FastDateFormat.getInstance("HHmmss");

	private static ChannelMdnLimitLoader limitHandler = ChannelMdnLimitLoader.getInstance();
	private static ChannelWordLoader wordHandler = ChannelWordLoader.getInstance();
	private static CallMdnLimitLoader callMdnLimitHandler = CallMdnLimitLoader.getInstance();
	private static WhiteListLoader whiteObjectHandler = WhiteListLoader.getInstance();
	private static LoopMdnManager channelLoopMdnHandler = LoopMdnManager.getInstance();
	
	/**
	 * Number of FlexibleWorker threads a PoolWorker starts on a large backlog; half of it is also
	 * their early-exit threshold.
	 */
	private static int  FlexibleWorker_size = ConfigUtil.getInt("FlexibleWorker_size", 20);
	/**
	 * Outer stop flag set by close(); FlexibleWorker reads this one, while PoolWorker and
	 * SpeedWorker each have their own.
	 */
	private boolean stop = false;
	/**
	 * UcsSplitter splits UCS-2 long messages; Gsm7BitSplitter splits 7-bit English text on the
	 * 160-byte rule in processObject.
	 */
	private UcsSplitter spLongMsgTool = new UcsSplitter();
	private Gsm7BitLongSplitter spInterLongMsgTool = new Gsm7BitLongSplitter();
    private Gsm7BitSplitter spInter160byteLongMsgTool = new Gsm7BitSplitter();
    /**
     * Static maps keyed by channel id, so a new WaitToSendQue built for the same channel reuses
     * the earlier sequence generator and its numbering continues.
     */
    private static Map<String, SerialNumberGenerator> cmppSequenceGen_map = new HashMap<String, SerialNumberGenerator>();
    private static Map<String, cn.com.talrolor.sms.channel.smgp.SequenceGenerator> smgpSequenceGen_map = new HashMap<String, cn.com.talrolor.sms.channel.smgp.SequenceGenerator>();
    private static Map<String, SequenceGenerator> sgipSequenceGen_map = new HashMap<String, SequenceGenerator>();
    private SerialNumberGenerator cmppSequenceGen;
    private cn.com.talrolor.sms.channel.smgp.SequenceGenerator smgpSequenceGen;
    private SequenceGenerator sgipSequenceGen;
    /**
     * In-flight submit counter handed to every connection; workers block while it is at or above
     * connectionParam.getWindowSize() and the window flag is "1".
     */
    private AtomicInteger windowSizeLock = new AtomicInteger();
	/**
	 * Current SGIP seed from src_note_id, default 1; setConnectionParam compares against it to
	 * reseed only on a change.
	 */
	private long seqnum = 1;
	/**
	 * Set when any connection is SMPP (type "5"); processObject then tests the content for English
	 * and switches it to 7-bit counting.
	 */
	private boolean isSmpp = false;
	
	
	
	/**
	 * Builds the connections and starts their threads. Type "2" and "20" use CmppConnection with
	 * the shared CMPP generator, "1" SgipConnection, "3" SmgpConnection and "5" SmppConnection.
	 * Any failure is only logged, so the instance can be left partly started.
	 */
	public WaitToSendQue(ConnectionParameter connectionParam) {
		this.connectionParam = connectionParam;
		this.paId = connectionParam.getChannelId();
		log.info("start new WaitToSendQue:" + paId );
		submitRespWriter = new FailLogWriter(destDir + File.separator + "submitresp_fail", "recieveTemp_", "2_" + paId, "yyyyMMddHHmm");
		fail_writer = new FailLogWriter(fail_path, "submit_f_"+ paId, "txt", "yyyyMMddHHmm");
		
		try {
			String type = connectionParam.getType();
			// Generators are fetched or created per type, so types "2" and "20" on the same
			// channel id draw from one CMPP generator.
			if("2".equals(type)) {
				SerialNumberGenerator cmppSequenceGen = cmppSequenceGen_map.get(paId);
				if(cmppSequenceGen == null) {
					cmppSequenceGen = new SerialNumberGenerator();
					cmppSequenceGen_map.put(paId, cmppSequenceGen);
				}
				this.cmppSequenceGen = cmppSequenceGen;
			}else if("1".equals(type)) {
				SequenceGenerator sgipSequenceGen = sgipSequenceGen_map.get(paId);
				if(sgipSequenceGen == null) {
					sgipSequenceGen = new SequenceGenerator();
					sgipSequenceGen_map.put(paId, sgipSequenceGen);
				}
				this.sgipSequenceGen = sgipSequenceGen;
			}else if("3".equals(type)) {
				cn.com.talrolor.sms.channel.smgp.SequenceGenerator smgpSequenceGen = smgpSequenceGen_map.get(paId);
				if(smgpSequenceGen == null) {
					smgpSequenceGen = new cn.com.talrolor.sms.channel.smgp.SequenceGenerator();
					smgpSequenceGen_map.put(paId, smgpSequenceGen);
				}
				this.smgpSequenceGen = smgpSequenceGen;
			}else if("20".equals(type)) {
				SerialNumberGenerator cmppSequenceGen = cmppSequenceGen_map.get(paId);
				if(cmppSequenceGen == null) {
					cmppSequenceGen = new SerialNumberGenerator();
					cmppSequenceGen_map.put(paId, cmppSequenceGen);
				}
				this.cmppSequenceGen = cmppSequenceGen;
			}
			// socketNum is clamped: empty or null gives 1, "8" gives 8, "0" or "150" falls back to
			// 1; a non-numeric value throws, and the catch below leaves no workers running.
			String socketNum = connectionParam.getSocketNum();
			int connNum = 1;
			if(socketNum == null || "".equals(socketNum)) {
				connNum = 1;
			}else {
				if((Integer.valueOf(socketNum)) > 0 && (Integer.valueOf(socketNum)) <= 100) {
					connNum = Integer.valueOf(socketNum);
				}else {
					connNum = 1;
				}
			}
			this.connectNum = connNum;
			String sendSpeed = connectionParam.getSendSpeed();
			Connection lastConnection = null;
			// With one socket and a speed of 50 or more, several workers share a single
			// connection: for example sendSpeed "230" gives 230/50 = 4 PoolWorkers. setWork is
			// called for each of them, so the connection is left holding the last one.
			if(sendSpeed != null && !"".equals(sendSpeed) && Integer.valueOf(sendSpeed)>=50 && connNum == 1) {//50条/s以上才会起多个worker
				int poolWorker_size = Integer.valueOf(sendSpeed)/50;
				Connection connection = null;
				if("1".equals(type)) {
					String src_note_id = connectionParam.getSrc_note_id();
					// The SGIP generator is seeded from src_note_id before the connection that
					// uses it is created.
					if (src_note_id != null && !"".equals(src_note_id)) {
						seqnum = Long.valueOf(src_note_id);
					}
					sgipSequenceGen.setSeqnum(seqnum);
					connection = new SgipConnection(connectionParam,"c-" + paId,sgipSequenceGen,windowSizeLock,0);
					sgipServer = new ReportServer(connectionParam.getServerPort(), connectionParam.getChannelId(), connectionParam.getAccessNumber());
				}else if("2".equals(type)) {
					connection = new CmppConnection(connectionParam,"c-" + paId,cmppSequenceGen,windowSizeLock,0);
				}else if("3".equals(type)){
					connection = new SmgpConnection(connectionParam, "c-" + paId,smgpSequenceGen,windowSizeLock,0);
				}else if("5".equals(type)) {
					connection = new SmppConnection(connectionParam, "c-" + paId,windowSizeLock,0);
					isSmpp = true;
				}else if("20".equals(type)) {
					connection = new CmppConnection(connectionParam,"c-" + paId,cmppSequenceGen,windowSizeLock,0);
				}else {
					// Unknown type: the constructor returns here, so neither a connection nor a
					// SpeedWorker is started.
					return;
				}
				connections.add(connection);
				lastConnection = connection;
				for(int i=0;i<poolWorker_size;i++) {
					PoolWorker poolWorker = new PoolWorker(connection,sendSpeed,i + 1);
					connection.setWork(poolWorker);
					poolWorker.setName("poolWorker-" + paId +"-" +i);
					poolWorker.start();
					poolWorkers.add(poolWorker);
				}
				log.info("new WaitToSendQue:" + paId + ",connection_status:" + connection.isBind());
			}else {
				// Normal mode: one connection and one PoolWorker per socket, with the socket index
				// in the connection name; unknown types are skipped.
				for(int i=0;i<connNum;i++) {
					Connection connection = null;
					if("1".equals(type)) {
						connection = new SgipConnection(connectionParam,"c-" + paId + "-" + i,sgipSequenceGen,windowSizeLock,i);
					}else if("2".equals(type)) {
						connection = new CmppConnection(connectionParam,"c-" + paId + "-" + i,cmppSequenceGen,windowSizeLock,i);
					}else if("3".equals(type)){
						connection = new SmgpConnection(connectionParam, "c-" + paId + "-" + i,smgpSequenceGen,windowSizeLock,i);
					}else if("5".equals(type)) {
						connection = new SmppConnection(connectionParam, "c-" + paId + "-" + i,windowSizeLock,i);
						isSmpp = true;
					}else if("20".equals(type)) {
						connection = new CmppConnection(connectionParam,"c-" + paId + "-" + i, cmppSequenceGen,windowSizeLock,i);
					} else {
						continue;
					}
					
					PoolWorker poolWorker = new PoolWorker(connection,sendSpeed,i + 1);
					poolWorker.setName("poolWorker-" + paId +"-" +i);
					connection.setWork(poolWorker);
					poolWorker.start();
					connections.add(connection);
					lastConnection = connection;
					poolWorkers.add(poolWorker);
					log.info("new WaitToSendQue:" + "c-" + paId + "-" + i + ",connection_status:" + connection.isBind());
				}
				// SGIP needs a ReportServer listening on the configured server port; one is
				// created per channel, whatever the socket count.
				if("1".equals(type)) {
					sgipServer = new ReportServer(connectionParam.getServerPort(), connectionParam.getChannelId(), connectionParam.getAccessNumber());
				}
			}
			
			// SpeedWorker resends through the last connection that was built; if no connection was
			// created, it gets null.
			speedWorker = new SpeedWorker(lastConnection);
			speedWorker.start();

			log.info("new WaitToSendQue:" + paId + ",connectionParam:" + connectionParam.toString());
		} catch (Exception e) {
			e.printStackTrace();
			log.error(paId+ "_" + e.getMessage(), e);
		}
	}
	
	public ConnectionParameter getConnectionParam() {
		return connectionParam;
	}

	public void setConnectionParam(ConnectionParameter connectionParam) {
		// The in-flight counter is reset to 0 only when the new window flag is non-null and
		// differs from the current one.
		if(connectionParam.getWindowSizeFlag() != null && !connectionParam.getWindowSizeFlag().equals(this.connectionParam.getWindowSizeFlag())) {
			windowSizeLock.set(0);
		}
		
		this.connectionParam = connectionParam;
		String src_note_id = connectionParam.getSrc_note_id();
		// The SGIP sequence is reseeded only when src_note_id changes, on SGIP channels.
		if(src_note_id != null && !"".equals(src_note_id) && sgipSequenceGen != null) {
			long src_note_id_v = Long.valueOf(src_note_id);
			if(src_note_id_v != seqnum) {
				seqnum = src_note_id_v;
				sgipSequenceGen.setSeqnum(seqnum);
			}
		}
		// Each live connection gets the new parameters; workers read connectionParam on every loop
		// pass, so speed and window changes apply without a restart.
		if (connections != null) {
			for (int i = 0; i < connections.size(); i++) {
				Connection connection = connections.get(i);
				connection.setConnParam(connectionParam);
			}
		}
	}

	/**
	 * Thread that drains the channel queue through one connection; several can share a connection
	 * in high-speed single-socket mode.
	 */
	public class PoolWorker extends Thread {
		private Connection connection = null;
		public long startTime = System.currentTimeMillis();
		private boolean paused = false;
		private boolean stop = false;
		private String sendSpeed;
		private Object waitLock = new Object();

		public PoolWorker(Connection connection,String sendSpeed,int index) {
			this.connection = connection;
			this.sendSpeed = sendSpeed;
			// SLF4J MDC is thread-local, so this tags the thread that calls the constructor, not
			// the worker thread itself.
			MDC.put("channelId",paId);
		}
		
		@Override
		public void run() {
			while (!stop) {
				try {
					// The queue length is read first and re-read after each round; the inner loop
					// ends when the queue is empty or close() sets stop.
					Long len = JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+paId);
						while(len>0 && !stop ) {
							// An unbound SGIP connection ends the inner loop and leaves the
							// messages queued until the next poll.
							if(connection instanceof SgipConnection && !connection.isBind()){
								break ;
							}
							if(connection instanceof SgipConnection && !(connection instanceof SgipConnection)){
								break ;
							}
							// connSpeedFlag is true only when conn_speed is set and non-zero and
							// socketNum is above 1; it picks the per-connection limiter
							// sleepSomeTime instead of the channel-wide oldsleepSomeTime.
							String channelidSpeed =connectionParam.getConn_speed();
							
							String socketNum = connectionParam.getSocketNum();
							int connNum = 1;
							if(socketNum == null || "".equals(socketNum)) {
								connNum = 1;
							}else {
								if((Integer.valueOf(socketNum)) > 0 && (Integer.valueOf(socketNum)) <= 100) {
									connNum = Integer.valueOf(socketNum);
								}else {
									connNum = 1;
								}
							}
							boolean connSpeedFlag = false;
							if(channelidSpeed != null &&  !"".equals(channelidSpeed) && !"0".equals(channelidSpeed)) {
								if(connNum > 1) {
									connSpeedFlag = true;
								}
							}
							// A backlog of at least 800 on a channel with sendSpeed of 50 or more
							// starts FlexibleWorker_size helpers (20 by default) on this
							// connection; await blocks until each one has counted down.
							if(len>=800 && sendSpeed != null && !"".equals(sendSpeed) && Integer.valueOf(sendSpeed)>=50) {
								log.info(getName() +",FlexibleWorker Thread start,len:"+len);
								CountDownLatch cdl = new CountDownLatch(FlexibleWorker_size);
								FlexibleWorker[] flexibleWorker = new FlexibleWorker[FlexibleWorker_size];
								for(int i=0;i<FlexibleWorker_size;i++) {
									flexibleWorker[i] = new FlexibleWorker(connection,cdl,connSpeedFlag);
									flexibleWorker[i].setName("flexible-" + paId + "-" + i);
									flexibleWorker[i].start();
								}
								cdl.await();
								log.info(getName() +",FlexibleWorker Thread end,len:"+len);
							}else {
								long begin = System.currentTimeMillis();
								// Window control: while in-flight submits are at or above the
								// window size, the worker polls up to 100 times and then goes on
								// even if the window is still full.
								if("1".equals(connectionParam.getWindowSizeFlag()) && connectionParam.getWindowSize() > 0) {
									int wins = windowSizeLock.get();
									if(wins >= connectionParam.getWindowSize() ) {
										try {
											log.info(getName() +",current wins:" + wins + ">" + connectionParam.getWindowSize() + ",wait=====");
											for(int i=0;i<100;i++) {
												Thread.sleep(windows_sleep_time);
												wins = windowSizeLock.get();
												if(wins < connectionParam.getWindowSize()) {
													break;
												}
											}
										} catch (InterruptedException e) {
											;
										}
									}
								}
								List<String> msg_list = new ArrayList<String>();
								// With at least mq_batch_size entries, pops are pipelined on one
								// Redis connection; nil replies are dropped because other workers
								// may drain the list at the same time. Otherwise a single RPOP is
								// done, whose null result sendMsg skips.
								if(len>=mq_batch_size) {
									Jedis jedis = null;
									Pipeline pipeline = null;
									try {
										jedis = JedisUtil.getJedis(CHANNEL_QUEUE_INDEX);
										pipeline = jedis.pipelined();
										for (int i = 0; i < mq_batch_size; i++) {
											pipeline.rpop(mq_prefix+paId);
										}

										List<Object> responseList = pipeline.syncAndReturnAll();
										if (responseList != null) {
											for (int j = 0; j < responseList.size(); j++) {
												if (responseList.get(j) != null) {
													msg_list.add(responseList.get(j).toString());
												}
											}
										}
									} finally {
										if (pipeline != null)
											pipeline.close();
										if (jedis != null)
											JedisUtil.closeJedis(CHANNEL_QUEUE_INDEX,jedis);
									}
								}else {
									String msgs = JedisUtil.rpop(CHANNEL_QUEUE_INDEX,mq_prefix+paId);
									msg_list.add(msgs);
								}
								
								long d1 = System.currentTimeMillis() -begin;
								if(msg_list != null) {
									sendMsg(msg_list,connection,connSpeedFlag);
									long d11 = System.currentTimeMillis() -begin;
									log.info(getName() +" sendMsg,len:"+len+" msg_list.size:"+msg_list.size() +",d="+d1+",d1="+d11);
								}
							} 
							
							
							// Length is re-read after each round so the loop ends once the queue
							// is empty.
							len = JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+paId);
				  		}
					Thread.sleep(send_thread_sleep);
				} catch (Exception e) {
					log.error(connectionParam.getChannelId()+ "|" + ErrorConstants.ERROR_CODE + "|" + e.getMessage(),e);
					// When the error message contains that NOREAD text, the worker backs off for
					// 60 seconds instead of retrying after the normal sleep.
					if(e.getMessage() !=null && e.getMessage().contains("NOREAD You can't read against a non-read redis")) {
						try {
							Thread.sleep(60000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			log.info(getName() + ",WaitToSendQue-PoolWorker Thread closed!");
		}

		public void pause() {
			paused = true;
		}

		/**
		 * Clears paused and wakes one thread waiting on the outer lock.
		 */
		public void resumeWork() {
			paused = false;
			synchronized (lock) {
				log.debug("-----------[wake]-------------" + paused);
				lock.notify();
			}
		}
		
		/**
		 * Sets this worker's stop flag, so run() exits after its current round or sleep, and wakes
		 * every thread waiting on the outer lock. It does not wait for the thread to finish.
		 */
		public void close() {
			paused = false;
			stop = true;
			synchronized(lock) {
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * Screens and sends one batch. Each filter writes its own rejection records, so a "1" result
	 * only drops the message here. Survivors are encoded in getCacheSmsSendRequest, throttled one
	 * PDU at a time, sent, and counted by PDU: a three-segment message adds 3 to the daily
	 * submit_count key.
	 */
	public void sendMsg(List<String> msgs,Connection connection,boolean connSpeedFlag) {
			if(msgs != null) {
				List<JSONObject> list = new ArrayList<JSONObject>();
				long begin = System.currentTimeMillis();
				for(String msg: msgs) {
					if(msg != null) {
						try {
							JSONObject json = JSONObject.parseObject(msg);
							String spId = json.getString("spId");
							String mdn = json.getString("mdn");
							
							String result ="0";
							// A number found in the default whitelist or in the SP's own list
							// skips all three filters, including the frequency counters in
							// limit().
							Map<String,String> commonWhiteObject = whiteObjectHandler.getDefaultWhiteMap();
							Map<String,String> spWhiteObject = whiteObjectHandler.getSpWhiteList(String.valueOf(spId));
							if(commonWhiteObject != null && commonWhiteObject.containsKey(mdn) || 
									(spWhiteObject != null && spWhiteObject.containsKey(mdn))) {
								log.info(spId+","+mdn+",is white phone");
								;
							}else {
								// Order matters: calling-number filter, then keyword filter, then
								// time and frequency limits; limit() increments a counter, so it
								// only runs for messages that passed the first two.
								result = limitCallMdn(json);
								if("1".equals(result)) {
									continue;
								}
								
								result = limitWord(json);
								if("1".equals(result)) {
									continue;
								}
								
								result = limit(json);
								if("1".equals(result)) {
									continue;
								}

							}
							list.add(json);
						} catch (Exception e) {
							log.error("sendMsg_"+ msg + "_" + e.getMessage(), e);
						}
					}
				}
				
				if(list != null) {
					
					List<SendRequestAndBytes> byte_list = getCacheSmsSendRequest(list,connection);
					for(SendRequestAndBytes sendbyte : byte_list) {
						// The throttle runs before every PDU, so multi-segment messages count once
						// per segment toward the per-second limit.
						if(connSpeedFlag) {
							sleepSomeTime(connection);
						}else {
							oldsleepSomeTime(connection);
						}
						connection.sendSubmit(sendbyte.getSendRequest(), sendbyte.getBytes());
						
					}
					String  key1 = "";
					try {
						// Key form is stat_<yyyyMMdd>_submit_count_<channel>; a Redis failure here
						// is only logged and does not undo the sends.
						key1 = "stat_"+ sdf.format(new Date())+"_submit_count_" + paId;
						JedisUtil.incrBy(key1, byte_list.size());
					} catch (Exception e) {
						log.error("sendMsg_"+ key1 + "_" + e.getMessage(), e);
					}
				}
			}
	}
	
	/**
	 * 多连接模式的 限速方式
	 * @param connection
	 */
	private void sleepSomeTime(Connection connection) {
		synchronized (connection) {
			String name = connection.getName();
			String connSpeed = connectionParam.getConn_speed();
			if(connection.getLastsendsecond() >0 ) {
				long currentsecond = System.currentTimeMillis();
				if(currentsecond/1000 == connection.getLastsendsecond()) {
					int sendtotal = connection.getAtmi().incrementAndGet();
					if(sendtotal >= Integer.valueOf(connSpeed)) {
						long sleep_time = (connection.getLastsendsecond()+1)*1000 - currentsecond;
						if(sleep_time >= 1) {
							try {
								Thread.sleep(sleep_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						log.info(name +",sleep: "+sleep_time+",sendtotal:" + sendtotal + ",sendSpeed:"+connSpeed);
					}
				}else {
					int currentConnspeed = connection.getAtmi().get();
					log.info(name +",lastsecond:" + connection.getLastsendsecond() + ",currentConnspeed:" + currentConnspeed + ",maxspeed:"+connSpeed);
					String msg = "cs_" + paId + "_" + connection.getLastsendsecond() + "_" + currentConnspeed+"_"+connection.getIndex();
					boolean send_result = MqSenderFactory.getSender().sendToTopic(msg, "sms_channel_speed", "speed");
					if(!send_result) {
						log.info("send_result:"+send_result +",send_channel_speed:"+msg);
					}
					connection.setLastsendsecond(currentsecond/1000);
					connection.getAtmi().set(1);
				}
			}else {
				connection.setLastsendsecond(System.currentTimeMillis()/1000);
				connection.getAtmi().set(1);
			}
		}
	}
	
	/**
	 * Encodes every message into submit bytes. The database-5 pipeline is handed to
	 * connection.getsendSubmit, and the default-database pipeline gathers the per-minute alarm
	 * counters. Both are synced once after the loop, so their Redis writes go out in two round
	 * trips per batch.
	 */
	public List<SendRequestAndBytes> getCacheSmsSendRequest(List<JSONObject> list,Connection connection){
		Jedis jedis = null;
		Pipeline pipeline = null;
		
		
		Jedis jedis3 = null;
		Pipeline pipeline3 = null;
		
		List<SendRequestAndBytes> byte_list = new ArrayList<SendRequestAndBytes>();
		try {
			jedis = JedisUtil.getJedis(5);
			pipeline = jedis.pipelined();
			
			
			jedis3 = JedisUtil.getJedis();
			pipeline3 = jedis3.pipelined();
			
			for(JSONObject json : list) {
				try {
					// An empty split result means processObject failed or found no calling number;
					// exceptionWriter then records each segment as failed with result "96".
					List<SendRequest> sendRequestList = processObject(json);
					if(sendRequestList != null && sendRequestList.size()>0) {
						// Multi-segment requests carry pre-split content bytes and their segment
						// number; a single request passes its text content to getsendSubmit.
						if(sendRequestList.size()>1) {
							for(int j=0;j<sendRequestList.size();j++) {
								SendRequest sendRequest = sendRequestList.get(j);
								int num = sendRequest.getNum();
								byte[] conArr = sendRequest.getContentByte();
								sendRequest.setContentByte(conArr);
								sendRequest.setSendTime(System.currentTimeMillis());
								byte[] sendByte = connection.getsendSubmit(sendRequest, conArr, num, pipeline);
								smsChannelAlarm(sendRequest, pipeline3);
								SendRequestAndBytes sendRequestAndBytes = new SendRequestAndBytes();
								sendRequestAndBytes.setBytes(sendByte);
								sendRequestAndBytes.setSendRequest(sendRequest);
								byte_list.add(sendRequestAndBytes);
							}
						}else {
							SendRequest sendRequest = sendRequestList.get(0);
							sendRequest.setSendTime(System.currentTimeMillis());
							String content = sendRequest.getContent();
							byte[] sendByte = connection.getsendSubmit(sendRequest, content, pipeline);
							smsChannelAlarm(sendRequest, pipeline3);
							SendRequestAndBytes sendRequestAndBytes = new SendRequestAndBytes();
							sendRequestAndBytes.setBytes(sendByte);
							sendRequestAndBytes.setSendRequest(sendRequest);
							byte_list.add(sendRequestAndBytes);
						}
					}else {
						exceptionWriter(json);
					}
				} catch (Exception e) {
					log.error("sendMsg_"+json.toJSONString()+"_"+e.getMessage(), e);
				}
			}
			// Synced before the finally block closes the pipelines, so queued commands are flushed
			// even when some messages failed.
			pipeline.sync();
			pipeline3.sync();
		} finally {
			if (pipeline != null) {
				try {
					pipeline.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (jedis != null) {
				jedis.close();
			}
			
			
			
			if (pipeline3 != null) {
				try {
					pipeline3.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (jedis3 != null) {
				jedis3.close();
			}
		}
		return byte_list;
	}

	/**
	 * Queues two writes on the given pipeline: the serialized request under key with an
	 * expired-second TTL, and its send time in hash submit_timeout_<channelId> under the same key.
	 * A null or empty key writes nothing and returns false.
	 */
	public static boolean cacheSubmit(Pipeline pipeline,  String key, SendRequest sendRequest, int seconds, String channelId) throws Exception {
		if (StringUtil.isNullOrEmpty(key))
			return false;
		pipeline.setex(key.getBytes(), Integer.valueOf(expired), JedisUtil.serialize(sendRequest));
		pipeline.hset("submit_timeout_" + channelId, key, String.valueOf(sendRequest.getSendTime()));
		return true;
	}
	
	/**
	 * Pipelined per-minute submit counter for alarms, under key cha_all_<channel>_<yyyyMMddHHmm>.
	 * When sendTime is 0, the minute is "20" plus the first 10 characters of the task id, giving a
	 * 12-character field like fst1's. The 2-hour (7200 s) expiry is refreshed on every call.
	 */
	public static void smsChannelAlarm(SendRequest sendRequest, Pipeline pipeline) {
		try {
			String channelid = sendRequest.getChannelId();
			String taskid = sendRequest.getTaskId();
			String stat_type = "cha_all";
			
			StringBuffer sb1 = new StringBuffer();
			long send_time = sendRequest.getSendTime();
			String min = "";
			if(send_time >0) {
				min = fst1.format(send_time);
			}else {
				min = "20"+taskid.substring(0, 10);
			}
			
			String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(min).toString();
			pipeline.incr(spDayKey);
			pipeline.expire(spDayKey, 2 * 60 * 60);
		} catch (Exception e) {
			log.warn("statSmsData error: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * 告警用，按分钟统计通道提交量到redis
	 * 
	 * @param sendRequest
	 */
	public static void smsChannelAlarm(SendRequest sendRequest) {
		try {
			String channelid = sendRequest.getChannelId();
			String taskid = sendRequest.getTaskId();
			String stat_type = "cha_all";
			
			StringBuffer sb1 = new StringBuffer();
			long send_time = sendRequest.getSendTime();
			String min = "";
			if(send_time >0) {
				min = fst1.format(send_time);
			}else {
				min = "20"+taskid.substring(0, 10);
			}
			
			String spDayKey = sb1.append(stat_type).append("_").append(channelid).append("_").append(min).toString();
			long v =  JedisUtil.incr(spDayKey);
			if (v == 1) {
				JedisUtil.expire(spDayKey, 2 * 60 * 60);
			}
		} catch (Exception e) {
			log.warn("statSmsData error: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Records a message that could not be turned into requests: one SendRequest per declared
	 * segment, each with result "96" and a fresh id, written as "limit". A null or non-numeric
	 * size throws NumberFormatException to the caller.
	 */
	public void exceptionWriter(JSONObject json) {
		
		String spid = json.getString("spId");
		String mdn = json.getString("mdn");
		String content = json.getString("content");
		String taskid = json.getString("taskId");
		String callMdn = json.getString("callMdn");
		String csize = json.getString("size");
		String source = json.getString("source");
		String sn = json.getString("sn");
		String msgFmt = json.getString("msgFmt");
		String again_send = json.getString("again_send");
		String userId = json.getString("uId");
		String price = json.getString("price");
		int size = Integer.valueOf(csize);
		String gid = json.getString("gid");
		String fcid = json.getString("fcid");
		String cmppCall = json.getString("cmppCall");
		String apiType = json.getString("apiType");
		String accessNumber = connectionParam.getAccessNumber();
		// extend is the calling number with the first accessNumber.length() characters removed,
		// for example access "10690" and caller "1069012" give "12". Without an access number, the
		// whole caller is used.
		String extend = "";
		if (accessNumber != null && !"".equals(accessNumber)) {
			if(callMdn != null && callMdn.length() > accessNumber.length()){
				extend = callMdn.substring(accessNumber.length());
			}
		} else {
			extend = callMdn;
		}
		for(int i=0;i<size;i++) {
			SendRequest requrst = new SendRequest(spid, mdn, content, taskid, callMdn,paId,source, size ,i,sn,msgFmt,again_send,"",userId,price,gid,fcid,extend,cmppCall,apiType);//最后多签名字段
			requrst.setResult("96");
			requrst.setMsgId("" + SmppIdGenerator.nextSequenceNumber());
			writeRecord(requrst, "limit");
		}
	}
	
	/**
	 * 通道限时、限呼限发
	 * @param json
	 */
	public String limit(JSONObject json) {
		String result = "0";
		try {
			String mdn = json.getString("mdn");
			String spId = json.getString("spId");
			
			Map<String,String> map = limitHandler.getChannelLimitMap().get(paId);
			/*
			 * 非通道限制的就不需要再走下去了
			 */
			if(map != null && map.size() >0) {
				log.info(paId +","+map);
				String oneday = map.get("oneday");
				String threeday = map.get("threeday");
				String nday = map.get("nday");
				String ntimes = map.get("ntimes");
				String begin = map.get("begin");
				String end = map.get("end");
				String limitname = map.get("limitname");
				// Counters are keyed by limitname when set, so channels sharing one limitname
				// share the same per-number counts.
				String cacheKey  = paId;
				if(limitname != null && !"".equals(limitname)) {
					cacheKey = limitname;
				}
				
				/*
				 * 先判断是否有开放时间再判断是否有发放频率限制
				 */
				if((begin == null || "".equals(begin))&&(end == null || "".equals(end))) {
					;
				}else {
					// Hours are compared as HHmmss integers, so begin and end must be written as
					// HH:mm:ss: "08:00:00" becomes 80000, and 07:59:59 (75959) is rejected with
					// result "97".
					String hour = sdf1.format(new Date());
					int hours = Integer.valueOf(hour);
					if(begin != null && !"".equals(begin)) {
						begin = begin.replace(":", "");
						int begin1 = Integer.valueOf(begin);
						if(hours < begin1) {
							result = "1";
						}
					}
					if(end != null && !"".equals(end)) {
						end = end.replace(":", "");
						int end1 = Integer.valueOf(end);
						if(hours > end1) {
							result = "1";
						}
					}
					if("1".equals(result)) {
						
						List<SendRequest> sendRequestList = processObject(json);
						if(sendRequestList != null && sendRequestList.size()>0) {
							for(int j=0;j<sendRequestList.size();j++) {
								SendRequest sendRequest = sendRequestList.get(j);
								sendRequest.setResult("97");
								sendRequest.setContentByte(null);
								sendRequest.setMsgId("" + SmppIdGenerator.nextSequenceNumber());
								writeRecord(sendRequest, "limit");
							}
						}else {
							exceptionWriter(json);
						}
						return result;
					}
				}
				
				/*
				 * 是否需要做通道单独限制
				 */
				String is_open_channel_limit = "1";//默认做限呼限发
				// The SP config can switch channel limits off by giving is_open_channel_limit any
				// value other than "1"; a missing or empty value keeps them on.
				Map<String,String> spInfo = SpConfigLoader.getInstance().getSpMap().get(String.valueOf(spId));
				if(spInfo !=null && spInfo.get("is_open_channel_limit") != null && !"".equals(spInfo.get("is_open_channel_limit"))){
					is_open_channel_limit = spInfo.get("is_open_channel_limit");
				}
				
				// Returns before touching Redis when limits are off or none of oneday, threeday or
				// the nday/ntimes pair is configured.
				if((!"1".equals(is_open_channel_limit)) || ((oneday == null || "".equals(oneday)) &&(threeday == null || "".equals(threeday)) && (nday ==null || "".equals(nday) || ntimes==null ||"".equals(ntimes)))) {
					return result;
				}
				
				String  day=sdf2.format(new Date());
				// Daily counter key e_<cacheKey>_<MMdd><mdn>, incremented once per message before
				// any comparison.
				String  key="e_"+cacheKey+"_"+day+mdn;
				
				long  val=JedisUtil.incr(key);
				
				int  catchDay = 1;
				if(threeday != null && !"".equals(threeday)) {
					catchDay = 3;
				}
				if(nday != null && !"".equals(nday) && ntimes!=null && !"".equals(ntimes)) {
					int ndayv = Integer.valueOf(nday);
					if(ndayv > catchDay) {
						catchDay = ndayv;
					}
				}
				// The TTL is set on the first increment only, so the key lasts until the end of
				// day catchDay: with threeday set at hour 15 it is (3*24 - 15)*3600 = 205200
				// seconds.
				if(val==1) {
					LocalDateTime  localDateTime=LocalDateTime.now();
					int hour=localDateTime.getHour();
					int max_cache_time=(catchDay*24-hour)*60*60;
					JedisUtil.expire(key, max_cache_time);
				}
				
				if(oneday != null && !"".equals(oneday)) {
					int limit=Integer.parseInt(oneday);
					if(val>limit){
						result = "1";
					}
				}
				
				if(!"1".equals(result)) {
					// Three-day limit: adds the counters of the two previous days (starting two
					// days back and stopping at today) to today's value; for example 2 + 3 +
					// today's 1 = 6 is rejected with a limit of 5.
					if(threeday != null && !"".equals(threeday)) {
						int  limit=Integer.parseInt(threeday);
						Calendar  c1 = Calendar.getInstance();
						c1.add(Calendar.DAY_OF_MONTH, -2);
						Calendar threeDayAgo = c1;
						String startTime = sdf.format(threeDayAgo);
						String time1=sdf2.format(threeDayAgo);
						
						int  value=0;
						while(!day.equals(time1)){
							String  key3="e_"+cacheKey+"_"+time1+mdn;
							String value3=JedisUtil.get(key3);
							//Calendar调用add方法返回的是void，因此还得用getTime返回
							threeDayAgo.add(Calendar.DATE, 1);
							time1=sdf2.format(threeDayAgo.getTime());
							value+=value3!=null ? Integer.valueOf(value3):0;
						}
						
						long  valNew=val+value;
						if(valNew>limit){
							result = "1";
						}
					}
				}
				
				if(!"1".equals(result)) {
					// n-day limit: starts nday-1 days back, so nday 5 adds the four previous daily
					// counters to today's count and compares with ntimes.
					if(nday != null && !"".equals(nday) && ntimes!=null && !"".equals(ntimes)) {
						int  limit=Integer.parseInt(ntimes);
						Calendar  c1 = Calendar.getInstance();
						c1.add(Calendar.DAY_OF_MONTH, 1-Integer.parseInt(nday));
						Calendar nDayAgo = c1;
						String time1=sdf2.format(nDayAgo);
						
						int  value=0;
						while(!day.equals(time1)){
							String  key3="e_"+cacheKey+"_"+time1+mdn;
							String value3=JedisUtil.get(key3);
							//Calendar调用add方法返回的是void，因此还得用getTime返回
							nDayAgo.add(Calendar.DATE, 1);
							time1=sdf2.format(nDayAgo.getTime());
							value+=value3!=null ? Integer.valueOf(value3):0;
						}
						
						long  valNew=val+value;
						if(valNew>limit){
							result = "1";
						}
					}
				}
				
				if(!"1".equals(result)) {
					return result;
				}
				
				// A rejection writes each segment with result "98", which writeRecord reports as
				// climit.
				List<SendRequest> sendRequestList = processObject(json);
				if(sendRequestList != null && sendRequestList.size()>0) {
					for(int j=0;j<sendRequestList.size();j++) {
						SendRequest sendRequest = sendRequestList.get(j);
						sendRequest.setResult("98");
						sendRequest.setContentByte(null);
						sendRequest.setMsgId("" + SmppIdGenerator.nextSequenceNumber());
						writeRecord(sendRequest, "limit");
					}
					//计数每条消息只加过一次，这里也只回退一次
					JedisUtil.incrBy(key, -1);
				}else {
					exceptionWriter(json);
				}
			}
		} catch (Exception e) {
			log.error(json + "_" + e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * Rejects content that contains a configured keyword for this channel, with result "95".
	 * Content is first serialized as a JSON string, so keywords are matched against the quoted and
	 * escaped form.
	 */
	public String limitWord(JSONObject json) {
		String result = "0";
		try {
			String content = json.getString("content");
			String jsonString  = JSON.toJSONString(content);
			
			List<String> list = wordHandler.getWordMap().get(paId);
			if(list != null && list.size() >0) {
				/**
				 * 判断多关键字
				 * %;%的话还是 且 的意思，
				 * 如： 登录%;%网址%;%过期
				 */
				for(int m=0;m<list.size();m++) {
					String w1 = list.get(m);
					if(w1 == null || "".equals(w1)) {
						continue;
					}
					// An entry joined with "%;%" matches only when every part is present: "a%;%b"
					// rejects text containing both a and b but not a alone.
					if(w1.contains("%;%")) {
						String[] sub_ws = w1.split("%;%");
						if(sub_ws != null) {
							boolean allmatch = false;
							for(int i=0;i<sub_ws.length;i++) {
								String sub_w = sub_ws[i];
								if(jsonString.contains(sub_w)) {
									allmatch = true;
								}else {
									allmatch = false;
									break;
								}
							}
							if(allmatch) {
								result = "1";
								break;
							}
						}
					}else {
						if(jsonString.contains(w1)) {
							result = "1";
							break;
						}
					}
				}
			}
			
			if(!"1".equals(result)) {
				return result;
			}
			
			List<SendRequest> sendRequestList = processObject(json);
			if(sendRequestList != null && sendRequestList.size()>0) {
				for(int j=0;j<sendRequestList.size();j++) {
					SendRequest sendRequest = sendRequestList.get(j);
					sendRequest.setResult("95");
					sendRequest.setContentByte(null);
					sendRequest.setMsgId("" + SmppIdGenerator.nextSequenceNumber());
					writeRecord(sendRequest, "limit");
				}
			}else {
				exceptionWriter(json);
			}
		} catch (Exception e) {
			log.error(json + "_" + e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * Rejects with result "94" when the calling number contains any configured fragment for this
	 * channel; a null calling number never matches.
	 */
	public String limitCallMdn(JSONObject json) {
		String result = "0";
		try {
			String callMdn = json.getString("callMdn");
			
			List<String> list = callMdnLimitHandler.getCallmdnLimitMap().get(paId);
			if(list != null && list.size() >0) {
				for(int m=0;m<list.size();m++) {
					String callmdnlimit = list.get(m);
					if(callmdnlimit != null && !"".equals(callmdnlimit)) {
						if(callMdn != null && callMdn.contains(callmdnlimit)) {
							result = "1";
							break;
						}
					}
				}
			}
			
			if(!"1".equals(result)) {
				return result;
			}
			
			List<SendRequest> sendRequestList = processObject(json);
			if(sendRequestList != null && sendRequestList.size()>0) {
				for(int j=0;j<sendRequestList.size();j++) {
					SendRequest sendRequest = sendRequestList.get(j);
					sendRequest.setResult("94");
					sendRequest.setContentByte(null);
					sendRequest.setMsgId("" + SmppIdGenerator.nextSequenceNumber());
					writeRecord(sendRequest, "limit");
				}
			}else {
				exceptionWriter(json);
			}
		} catch (Exception e) {
			log.error(json + "_" + e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * Thread that drains Redis database 0 list speed_sms_submit_<channel>, one entry at a time,
	 * and passes each to parserSubmitSpeed with the connection given at construction.
	 */
	public class SpeedWorker extends Thread {
		private boolean stop = false;
		private Connection connection;
		
		public SpeedWorker(Connection connection) {
			this.connection = connection;
		}
		@Override
		public void run() {
			while (!stop) {
				try {
					Long len = JedisUtil.llen(0,"speed_sms_submit_" + paId);
					while(len>0) {
						String msgs = JedisUtil.rpop(0,"speed_sms_submit_" + paId);
						if(msgs != null) {
							// While the backlog is below 1000, each entry waits 100 ms first;
							// larger backlogs are handled without that pause.
							if(len < 1000) {
								Thread.sleep(100);
							}
							parserSubmitSpeed(msgs,paId,connection);
						}
						len = JedisUtil.llen(0,"speed_sms_submit_" + paId);
						log.info("LargeSpeedCode speed_sms_submit_" + paId + ":len"+ len);
					}
					
					Thread.sleep(1000);
				} catch (Exception e) {
					log.error(paId+ "|" + ErrorConstants.ERROR_CODE + "|" + e);
				}
			}
			log.info("WaitToWriteSubmitRespQue speed Thread closed!");
		}
		
		/**
		 * Only sets the flag; the thread exits after its current inner loop and one-second sleep.
		 */
		public void close() {
			stop = true;
		}
	}
	
	/**
	 * Handles one queued submit response. The cached request smt_<channel>_<seqId> is read from
	 * database 5. With overspeed_resend empty or "0", the response result is written as final.
	 * Otherwise the request is resent until reNum reaches the limit: with "2", reNum 0 and 1 lead
	 * to a resend and reNum 2 writes the record.
	 */
	public void parserSubmitSpeed(String msg,String channelId1,Connection connection) {
		if(msg != null) {
			SendRequest sendRequest = null;
			try {
				JSONObject json = JSONObject.parseObject(msg);
				String seqId = json.getString("seqId");
				String msgId = json.getString("msgId");
				String key = "smt_"+channelId1+"_"+seqId;
				
				try {
					sendRequest = (SendRequest)JedisUtil.getObject(5,key);
					if(sendRequest != null) {
						String overspeed_resend = connectionParam.getOverspeed_resend();
						if(overspeed_resend ==null || "".equals(overspeed_resend) || "0".equals(overspeed_resend)) {
							sendRequest.setResult(json.getString("result"));
							sendRequest.setMsgId(msgId);
							writeRecord(sendRequest, "speed");
						}else {
							String res = json.getString("result");
							int result = Integer.valueOf(String.valueOf(res));
							String taskId = sendRequest.getTaskId();
							String mdn = sendRequest.getMdn();							
							if(sendRequest.getReNum()>=Integer.valueOf(overspeed_resend)) {
								sendRequest.setResult(String.valueOf(result));
								sendRequest.setMsgId(msgId);
								sendRequest.setContentByte(null);
								writeRecord(sendRequest, "speed");
							}else {
								// Each resend adds to the daily submitresp_fail counter and uses
								// the stored bytes with segment number when present, or the text
								// content otherwise.
								sendRequest.setReNum(sendRequest.getReNum()+1);
								String statkey = "stat_"+sdf.format(new Date())+"_submitresp_fail_"+channelId1;
								JedisUtil.incr(statkey);
								if(sendRequest.getContentByte() !=null) {
									log.info("LargeSpeedCode send again ,res:" + result + ",taskid:" + taskId +",mdn:" +mdn+",messageID:"+msgId+",paId:"+paId+",contentByte:"+sendRequest.getContentByte());
									connection.sendSubmit(sendRequest, sendRequest.getContentByte(),sendRequest.getNum());
								}else {
									log.info("LargeSpeedCode send again ,res:" + result + ",taskid:" + taskId +",mdn:" +mdn+",messageID:"+msgId+",paId:"+paId+",content:"+sendRequest.getContent());
									connection.sendSubmit(sendRequest, sendRequest.getContent());
								}
							}
						}
					}else {
						log.info("msg:"+msg+",not find msg.");
						submitRespWriter.write(msg);
					}
				} catch (Exception e2) {
					log.error(msg + "_" + e2.getMessage(), e2);
					submitRespWriter.write(msg);
				}
				
				// The cache entry and its submit_timeout_ hash field are removed once the message
				// parses, whichever branch ran above.
				try {
					JedisUtil.del(5,key);
					
					JedisUtil.hdel(5,"submit_timeout_" + channelId1, key);
				} catch (Exception e2) {
					log.error(msg + "_" + e2.getMessage(), e2);
				}
				
			} catch (Exception e1) {
				log.error(msg + "_parse msg to SendRequest fail_" + e1.getMessage(), e1);
			}
		}
	}
	
	/**
	 * Publishes the outcome of one request and updates the daily counters. type "limit" increments
	 * submit_limit, and any other type increments submitresp_succ for result 0 or submitresp_fail
	 * otherwise. A null or non-numeric result throws before the try block.
	 */
	public void writeRecord(SendRequest sendRequest,String type) {
		String res = sendRequest.getResult();
		String msgId = sendRequest.getMsgId();
		int result = Integer.valueOf(String.valueOf(res));
		String callMdn = sendRequest.getCallMdn();
		String mdn = sendRequest.getMdn();
		
		long begin = System.currentTimeMillis();
		long sendTime = sendRequest.getSendTime();
		if(sendTime == 0) {
			sendRequest.setSendTime( System.currentTimeMillis());
		}

		//统计结果信息到 redis
		String mgs = SubmitQueue.buildSubmitLog(sendRequest);
		try {
			if("limit".equals(type)) {
				String key = "stat_"+sdf.format(new Date())+"_submit_limit_" + paId;
				JedisUtil.incr(key);
			}else {
				String key = "stat_"+sdf.format(new Date())+"_submit_count_" + paId;
				if(result == 0) {
					key = "stat_"+sdf.format(new Date())+"_submitresp_succ_" + paId;
					JedisUtil.incr(key);
				}else{
					key = "stat_"+sdf.format(new Date())+"_submitresp_fail_" + paId;
					JedisUtil.incr(key);
				}
			}
			
			// The log line goes to the sms_submit topic; if that publish fails or anything below
			// throws, it is appended to the local fail file instead.
			boolean send_result = MqSenderFactory.getSender().sendToTopic(mgs, "sms_submit", "submit");
			long duration = System.currentTimeMillis() - begin;
			log.info(duration + ",send_result:"+send_result +",submit_topic:"+mgs);
			if(!send_result) {
				fail_writer.write(mgs);
			}
			
			//提交失败时生成状态报告
			if(result != 0) {
				String stat_desc = "submitFail:"+result;
				if("99".equals(sendRequest.getResult())) {
					stat_desc = "connErr";
				}else if("97".equals(sendRequest.getResult())) {
					stat_desc = "timeErr";
				}else if("98".equals(sendRequest.getResult())) {
					stat_desc = "climit";
				}else if("95".equals(sendRequest.getResult())) {
					stat_desc = "cword";
				}else if("94".equals(sendRequest.getResult())) {
					stat_desc = "mlimit";
				}
				DeliverReport deliverReport = new DeliverReport(0,mdn,callMdn,msgId,stat_desc);
				sendRequest.setArriveTimeOut("1");
				DeliverReportProcessor.writeReport(sendRequest, deliverReport);
			}
		} catch (Exception e1) {
			log.error(mgs + "_" + e1.getMessage(), e1);
			fail_writer.write(mgs);
		}
	}
	
	/**
	 * Helper thread started on a large backlog; it runs the same pop, window-wait and send round
	 * as PoolWorker on the shared connection and always counts down the latch, so the waiting
	 * PoolWorker resumes.
	 */
	public class FlexibleWorker extends Thread{
		private Connection connection = null;
		private CountDownLatch doneLatch;
		boolean connSpeedFlag = false;
		public FlexibleWorker(Connection connection,CountDownLatch cdl,boolean connSpeedFlag) {
			this.connection = connection;
			this.doneLatch = cdl;
			this.connSpeedFlag = connSpeedFlag;
		}
		
		@Override
		public void run() {
			try {
				long len = JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+paId);
				while(len>0 && !stop) {
					if(connection instanceof SgipConnection && !connection.isBind()){
						break ;
					}
					
					if(connection instanceof SgipConnection && !(connection instanceof SgipConnection)){
						break ;
					}
					
					long begin = System.currentTimeMillis();
					if("1".equals(connectionParam.getWindowSizeFlag()) && connectionParam.getWindowSize() > 0) {
						int wins = windowSizeLock.get();
						if(wins >= connectionParam.getWindowSize() ) {
							try {
								log.info(getName() +",current wins:" + wins + ">" + connectionParam.getWindowSize() + ",wait=====");
								for(int i=0;i<100;i++) {
									Thread.sleep(windows_sleep_time);
									wins = windowSizeLock.get();
									if(wins < connectionParam.getWindowSize()) {
										break;
									}
								}
							} catch (InterruptedException e1) {
								;
							}
						}
					}
					Jedis jedis = null;
					Pipeline pipeline = null;
					List<String> msg_list = new ArrayList<String>();
					try {
						if(len>=mq_batch_size) {
							jedis = JedisUtil.getJedis(CHANNEL_QUEUE_INDEX);
							pipeline = jedis.pipelined();
							for (int i = 0; i < mq_batch_size; i++) {
								pipeline.rpop(mq_prefix+paId);
							}

							List<Object> responseList = pipeline.syncAndReturnAll();
							if (responseList != null) {
								for (int j = 0; j < responseList.size(); j++) {
									if (responseList.get(j) != null) {
										msg_list.add(responseList.get(j).toString());
									}
								}
							}
						}else {
							String msgs = JedisUtil.rpop(CHANNEL_QUEUE_INDEX,mq_prefix+paId);
							msg_list.add(msgs);
						}
					} finally {
						if (pipeline != null)
							pipeline.close();
						if (jedis != null)
							JedisUtil.closeJedis(CHANNEL_QUEUE_INDEX,jedis);
					}
					
					long d = System.currentTimeMillis() -begin;
					if(msg_list != null && msg_list.size()>0) {
						sendMsg(msg_list,connection,connSpeedFlag);
					}
					long d1 = System.currentTimeMillis() -begin;
					len = JedisUtil.llen(CHANNEL_QUEUE_INDEX,mq_prefix+paId);
					
					long d2 = System.currentTimeMillis() -begin;
					log.info(getName() +","+connection.getName() + " sendMsg,len:"+len+" msg_list.size:"+msg_list.size() +",d="+d+",d1="+d1);
					// Exits once the latch count falls below half the pool: with 20 helpers, a
					// count of 9 means 11 have finished.
					if(doneLatch.getCount() < (FlexibleWorker_size/2)) {
						break;
					}
				}
			} catch (Exception e) {
				log.info(e.getMessage(),e);
			}finally {
				doneLatch.countDown();
			}
			
		}

	}
	
	/**
	 * Channel-wide limiter, synchronized on this instance so every worker shares one counter
	 * against sendSpeed; with an empty sendSpeed it never sleeps but still counts and reports. Its
	 * speed message lacks the connection index that sleepSomeTime adds.
	 */
	private synchronized void oldsleepSomeTime(Connection connection) {
		String name = connection.getName();
		if(lastsendsecond>0) {
			long currentsecond = System.currentTimeMillis();
			if(currentsecond/1000 == lastsendsecond) {
				int sendtotal = atmi.incrementAndGet();
				String sendSpeed = connectionParam.getSendSpeed();
				if(sendSpeed != null && !"".equals(sendSpeed) && sendtotal >= Integer.valueOf(sendSpeed)) {
					// Sleeps until the next second starts: at 2,850 ms of epoch second 2 this is
					// 3000 - 2850 = 150 ms.
					long sleep_time = (lastsendsecond+1)*1000 - currentsecond;
					if(sleep_time >= 1) {
						try {
							Thread.sleep(sleep_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					log.info(name +",sleep: "+sleep_time+",sendtotal:" + sendtotal + ",sendSpeed:"+sendSpeed);
				}
			}else {
				int currentspeed = atmi.get();
				String sendSpeed = connectionParam.getSendSpeed();
				log.info(name +",lastsendsecond:" + lastsendsecond + ",currentspeed:" + currentspeed + ",maxspeed:"+sendSpeed);
				String msg = "cs_" + paId + "_" + lastsendsecond + "_" + currentspeed;
				boolean send_result = MqSenderFactory.getSender().sendToTopic(msg, "sms_channel_speed", "speed");
				if(!send_result) {
					log.info("send_result:"+send_result +",send_channel_speed:"+msg);
				}
				lastsendsecond = currentsecond/1000;
				atmi.set(1);
			}
		}else {
			lastsendsecond = System.currentTimeMillis()/1000;
			atmi.set(1);
		}
	}
	
	/**
	 * Turns one queued JSON message into SendRequests, one per segment. It sets the calling
	 * number, optionally strips the signature and picks the encoding. Any exception is logged and
	 * whatever was built so far is returned, often an empty list, which callers record through
	 * exceptionWriter.
	 */
	public List<SendRequest> processObject(JSONObject obj) {
		List<SendRequest> sendRequestList = new ArrayList<SendRequest>();
		try {
			String spid = obj.getString("spId");
			String mdn = obj.getString("mdn");
			String content = obj.getString("content");
			String taskid = obj.getString("taskId");
			String callMdn = obj.getString("callMdn");
			String csize = obj.getString("size");
			String source = obj.getString("source");
			String sn = obj.getString("sn");
			String msgFmt = obj.getString("msgFmt");
			String again_send = obj.getString("again_send");
			String userId = obj.getString("uId");
			String price = obj.getString("price");
			String gid = obj.getString("gid");
			String fcid = obj.getString("fcid");
			String cmppCall = obj.getString("cmppCall");
			String apiType = obj.getString("apiType");
			// size is the segment count sent by the producer; the SMPP English branch and the
			// signature prefix below may recompute it.
			int size = Integer.valueOf(csize);
			
			String accessNumber = connectionParam.getAccessNumber();
			String extend = "";
			if (accessNumber != null && !"".equals(accessNumber)) {
				if(callMdn != null && callMdn.length() > accessNumber.length()){
					extend = callMdn.substring(accessNumber.length());
					
				}
			} else {
				extend = callMdn;
			}
			
			
			boolean isEnglish = false;
			// SMPP English content is forced to format "0" and recounted on the 160-byte rule, for
			// example 200 bytes gives 2 segments.
			if(isSmpp) {
				isEnglish = MsgCharsetUtil.isEnglish(content);
				if(isEnglish) {
					msgFmt = "0";
					size = get160byteLen(content);
				}
			}
			
			// The caller falls back to the access number after extend was already computed, so
			// extend still reflects the original, possibly empty, value.
			if(callMdn == null || "".equals(callMdn)) {
				//主叫为空，取接入号
				callMdn = connectionParam.getAccessNumber();
			}
			
			// This list is checked with List.contains, an exact id match; on a listed channel the
			// caller is replaced by nextMdn for the segment count and the operator type of the
			// destination number.
			List<String> phonepool_channels = PhonePoolChannelLoader.getInstance().getPhonePoolChannelMap().get("phonepool_channelid");
			if(phonepool_channels == null || phonepool_channels.size()<=0) {
				phonepool_channels = Arrays.asList(channelid_loopmdn.split(","));
			}
			
			//通道、是否有号码池而分配的主叫号码
			if(phonepool_channels != null && phonepool_channels.contains(paId)){
				int otype = getOperatorType(mdn);
				
				log.info(otype+",getLoopCallmdn,taskid:"+taskid);
				callMdn = channelLoopMdnHandler.nextMdn(size,otype+"");
			}
			
			/**
			 * 特定sp和通道，按加【中国移动】签名后的内容计算条数
			 */
			if(gongmian_wuliu_sp.contains(spid) && gongmian_wuliu_channel.contains(paId)) {
				// Counted with getLen on the content plus the six-character prefix: 65 characters
				// plus 6 gives 71, which is (71-1)/67+1 = 2 segments.
				size = getLen("【中国移动】"+content);
			}
			
			if(callMdn != null && !"".equals(callMdn)) {
				String signName = "";
				String cutSignFlag = connectionParam.getCutSignFlag();
				String content_tmp = "";// 去签名后的内容
				String old_content = content;
				
				// Pattern.quote makes the extracted signature a literal, and only its first
				// occurrence is removed.
				if("2".equals(cutSignFlag)) {//2:自动匹配签名并去掉
					signName = SignUtil.extractSign(content);
					
					if (StringUtils.isNotBlank(signName)) {
						content_tmp = content.replaceFirst(Pattern.quote(signName), "");
					}else {
						content_tmp = content;
					}
					
					if(log.isDebugEnabled()) {
						log.info("cut signName:" + signName+",taskid:"+taskid+",content:"+content_tmp);
					}
				}
				
				// Template channels get a single request with format "15" and segment index 0 and
				// no byte splitting, whatever the segment count.
				if (!"".equals(yun_mas_template_channel) && yun_mas_template_channel.contains(paId)) {
					if("2".equals(cutSignFlag)) {
						content = content_tmp;
					}
					SendRequest requrst = new SendRequest(spid, mdn, content, taskid, callMdn,paId,source, size,0,sn,"15",again_send,signName,userId,price,gid,fcid,extend,cmppCall,apiType);//最后多签名字段
					sendRequestList.add(requrst);
				} else {
					if (size > 1) {
						byte[][] conArr = null;
						if("2".equals(cutSignFlag)) {
							 ;
						}else {
							// Format "0" uses the 7-bit 160-byte splitter only for English text;
							// otherwise the format becomes "8" and the UCS-2 splitter is used.
							// Every other format also uses UCS-2.
							if("0".equals(msgFmt)) {
								//0编码时，7bit内容按160字节拆分，否则转ucs2编码
								if(isEnglish) {
									conArr = spInter160byteLongMsgTool.split(content);
								}else {
									msgFmt = "8";
									conArr = spLongMsgTool.split(content);
								}
							}else {
								conArr = spLongMsgTool.split(content);
							}
						}
						
						if(!"2".equals(cutSignFlag)) {
							;
						}else {
							if(gongmian_wuliu_sp.contains(spid) && gongmian_wuliu_channel.contains(paId)) {
								content = old_content;
							}else {
								content = content_tmp;
							}
							
							// With signature cutting, the full text (signature or prefix plus
							// stripped content) is split to fix the segment count. The first
							// segment is then replaced by a split of only the leading 67 minus
							// signature-length characters of the content, for example 59
							// characters for an 8-character signature.
							String tmp = "";//首条内容
							if(gongmian_wuliu_sp.contains(spid) && gongmian_wuliu_channel.contains(paId)) {
								conArr = spLongMsgTool.split("【中国移动】"+content);
								tmp = content.substring(0, 67- "【中国移动】".length());//61
							}else {
								conArr = spLongMsgTool.split(signName + content_tmp);
								tmp = content_tmp.substring(0, 67- signName.length());
							}
							
							if(log.isDebugEnabled()) {
								log.debug("cut signName:" + signName + ", taskid:" + taskid + ",first:" + tmp + ",conArr:"+conArr.length);
							}
							
							byte[][] tmp1 = spLongMsgTool.split(tmp);
							
							// The leading 6 bytes of the full split's first segment are copied
							// over the shortened first segment, so it keeps the same header as the
							// other segments.
							byte[] head = new byte[6];
							System.arraycopy(conArr[0], 0, head, 0, 6);
							System.arraycopy(head, 0, tmp1[0], 0, 6);
							conArr[0] = tmp1[0];
						}
						
						// Every segment request shares the same content string and total size and
						// differs in its index and content bytes; the leading 6 bytes are logged
						// in hex.
						for (int i1 = 0; i1 < conArr.length; i1++) {
							SendRequest requrst = new SendRequest(spid, mdn, content, taskid, callMdn,paId,source, size,i1,sn,msgFmt,again_send,signName,userId,price,gid,fcid,extend,cmppCall,apiType);//最后多签名字段
							requrst.setContentByte(conArr[i1]);
							byte[] head = new byte[6];
							System.arraycopy(conArr[i1], 0, head, 0, 6);
							log.info(i1+",spid:"+spid+",taskid:"+taskid+",mdn:"+mdn+",head:"+ByteUtil.toHexString(head));
							sendRequestList.add(requrst);
						}
					} else {
						// Single-segment requests keep the original text on the listed SP and
						// channel pair; otherwise signature cutting sends the stripped text.
						if(gongmian_wuliu_sp.contains(spid) && gongmian_wuliu_channel.contains(paId)) {
							content = old_content;
						}else {
							if("2".equals(cutSignFlag)) {
								content = content_tmp;
							}
						}
						
						SendRequest requrst = new SendRequest(spid, mdn, content, taskid, callMdn,paId,source, size,0,sn,msgFmt,again_send,signName,userId,price,gid,fcid,extend,cmppCall,apiType);//最后多签名字段
						sendRequestList.add(requrst);
					}
				}
			}else {
				log.info("spid:"+spid+", taskid:"+taskid+", callMdn:"+callMdn);
			}
		} catch (Exception e2) {
			log.error(obj.toJSONString()+"_"+e2.getMessage(), e2);
		}
		
		return sendRequestList;
		
	}
	
	/**
	 * Stops workers first, then the speed worker and SGIP report server, then closes connections
	 * from the last one back. It only sets flags and closes; it does not wait for threads to exit.
	 */
	public void close() {
		stop = true;
		if(poolWorkers != null) {
			for(int i=poolWorkers.size()-1;i>=0;i--) {
				PoolWorker poolWorker = poolWorkers.get(i);
				poolWorker.close();
				poolWorkers.remove(poolWorker);
			}
		}
		if(speedWorker != null) {
			speedWorker.close();
		}
		if(sgipServer != null) {
			sgipServer.close();
		}
		if(connections != null) {
			for(int i=connections.size()-1;i>=0;i--) {
				Connection connection = connections.get(i);
				connection.close();
				connections.remove(connection);
				log.info(paId+",close Connection-" +i );
			}
			log.info(paId+",close Connection end" );
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException when no connection exists.
	 */
	public Connection getConnection() {
		return connections.get(0);
	}
	
	/**
	 * Returns a JSON array with each connection's connect time and local address; a leading "/"
	 * from the socket address text is removed.
	 */
	public String getConnPort() {
		JSONArray array = new  JSONArray();
		if(connections!=null && connections.size()>0) {
			for(int i=0;i<connections.size();i++) {
				JSONObject json = new JSONObject();
				Connection connection = connections.get(i);
				json.put("connTime", connection.getConnTime());
				String localAddress = connection.getLocalAddress();
				if(localAddress !=null && localAddress.startsWith("/")) {
					localAddress = localAddress.substring(1);
				}
				json.put("localAddress", localAddress);
				array.add(json);
			}
		}
		return array.toString();
	}
	
	public void setSpeed(long speed) {
	}
	
	/**
	 * Segments for 7-bit text: up to 160 bytes is 1, otherwise (bytes-1)/153+1, so 161 and 306
	 * give 2 and 307 gives 3.
	 */
	public int get160byteLen(String smsContent) {
		int length = 1;
		int byte_len = smsContent.getBytes(charset).length;
		if (byte_len <= 160) {
			length = 1;
		} else {
			length = (byte_len - 1) / 153 + 1;
		}
		return length;
	}
	
	/**
	 * Segments for UCS-2 text by character count: up to 70 is 1, otherwise (n-1)/67+1, so 71 and
	 * 134 give 2 and 135 gives 3.
	 */
	public int getLen(String smsContent) {
		int length = 1;
		if (smsContent.length() <= 70) {
			length = 1;
		} else {
			length = (smsContent.length() - 1) / 67 + 1;
		}
		return length;
	}
	
	
	/**
	 * Resizes the connection set at runtime under the instance lock. Shrinking from 5 to 3 closes
	 * the connections and workers at indexes 4 and 3, then removes them; this relies on one worker
	 * per connection.
	 */
	public synchronized void addOrDeductConnectNum(int newConnectNum) {
		log.info("addOrDeductConnectNum:" + paId + ",connectNum:" + connectNum + ",newConnectNum:" + newConnectNum + "," + connections.size());
		if(connectNum == newConnectNum) {
			return;
		}else if(connectNum >newConnectNum) {
			int subNum = connectNum - newConnectNum;
			log.info(paId + ",deductNum:" + subNum);
			
			for(int i=0;i<subNum;i++) {
				Connection connection = connections.get(connections.size()-1-i);
				connection.close();
				PoolWorker poolWorker = poolWorkers.get(poolWorkers.size()-1-i);
				poolWorker.close();
			}
			int initNum = connections.size()-1;
			for(int i=0;i<subNum;i++) {
				poolWorkers.remove(initNum -i);
				connections.remove(initNum -i);
			}
			
			
			
			this.connectNum = newConnectNum;
		}else {//新的连接数比之前的多
			// Growing first closes workers in excess of connections, as in high-speed mode. For
			// example, one connection with 4 workers grown to 3 keeps worker 0 and adds
			// connections numbered 1 and 2 from connectNum.
			int subNum = newConnectNum - connections.size();
			log.info("addOrDeductConnectNum:" + paId + ",addNum:" + subNum);
			if(subNum>0) {
				log.info(paId+",poolWorkers size:"+poolWorkers.size()+",connections size:"+connections.size());
				int cutNum = poolWorkers.size() - connections.size();
				int init = poolWorkers.size() -1;
				if(cutNum>0) {
					
					for(int i=0;i<cutNum;i++) {
						PoolWorker poolWorker = poolWorkers.get(init-i);
						poolWorker.close();
						poolWorkers.remove(init-i);
					}
				}
				for(int i=0;i<subNum;i++) {
					Connection connection = null;
					String type = connectionParam.getType();
					if("1".equals(type)) {
						connection = new SgipConnection(connectionParam,"c-" + paId + "-" + (connectNum +i),sgipSequenceGen,windowSizeLock,connectNum +i);
					}else if("2".equals(type)) {
						connection = new CmppConnection(connectionParam,"c-" + paId + "-" + (connectNum +i),cmppSequenceGen,windowSizeLock,connectNum +i);
					}else if("3".equals(type)){
						connection = new SmgpConnection(connectionParam, "c-" + paId + "-" + (connectNum +i),smgpSequenceGen,windowSizeLock,connectNum +i);
					}else if("5".equals(type)) {
						connection = new SmppConnection(connectionParam, "c-" + paId + "-" + (connectNum +i),windowSizeLock,connectNum +i);
						isSmpp = true;
					}else if("20".equals(type)) {
						connection = new CmppConnection(connectionParam,"c-" + paId + "-" + (connectNum +i), cmppSequenceGen,windowSizeLock,connectNum +i);
					} else {
						continue;
					}
					PoolWorker poolWorker = new PoolWorker(connection,connectionParam.getSendSpeed(),connectNum +i + 1);
					connection.setWork(poolWorker);
					poolWorker.setName("poolWorker-" + paId +"-" +(connectNum +i));
					poolWorker.start();
					connections.add(connection);
					poolWorkers.add(poolWorker);
				}
			}
			this.connectNum = newConnectNum;
		}
	}
	
	/**
	 * Classifies a number by the configured patterns in order, first match wins: getMobilePattern
	 * gives 1, getUnicomPattern 3, getTelecomPattern 2, a "00" prefix with at most 20 characters
	 * 4, and anything else 0. A null number throws.
	 */
	public static int getOperatorType(String mdn) {
		if(mdnRegexUtil.getMobilePattern().matcher(mdn).matches()) {
			return 1;
		}else if(mdnRegexUtil.getUnicomPattern().matcher(mdn).matches()) {
			return 3;
		}else if(mdnRegexUtil.getTelecomPattern().matcher(mdn).matches()) {
			return 2;
		}else if(mdn.startsWith("00") && mdn.length() <= 20) {
			return 4;
		}
		return 0;
	}
	
	/**
	 * Describes the instance by its connection parameters only.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("connectionParam",getConnectionParam().toString())
				.toString();
	}
}
