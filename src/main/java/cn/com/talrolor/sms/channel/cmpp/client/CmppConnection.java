/*
 * Manages one Netty TCP connection of a CMPP channel. It opens the socket, sends a connect (bind)
 * PDU and blocks until onBindResp reports the status or five seconds pass, then sends submit and
 * active-test PDUs over the same channel. Each submit takes a sequence number from the generator
 * it was given. The submit is stored in Redis under "smt_<channelId>_<sequence>", gets an entry in
 * the "submit_timeout_<channelId>" hash and is counted in the window counter; a failed send writes
 * a result "99" record to the submit-response queue and removes those Redis entries again. Link
 * state lives in the connected, bind and stop flags, which connect, onBindResp, sendHeartBeat and
 * close change, and a ConnectWorker thread retries connect every ten seconds while the link is
 * down or unbound. Monitoring status keys in Redis expire after 120 seconds, while the first-error
 * timestamp is set with setnx.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import cn.com.talrolor.sms.channel.bo.Connection;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.cmpp.ActiveTestMessage;
import cn.com.talrolor.sms.channel.cmpp.ConnectMessage;
import cn.com.talrolor.sms.channel.cmpp.ConnectResp;
import cn.com.talrolor.sms.channel.cmpp.ConnectRespExt;
import cn.com.talrolor.sms.channel.cmpp.CmppSubmit;
import cn.com.talrolor.sms.channel.cmpp.CmppSubmitRequest;
import cn.com.talrolor.sms.channel.cmpp.CmppSubmitRequestV3;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.cmpp.SerialNumberGenerator;
import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.queue.SubmitQueue;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.util.ConnStatusStore;
import cn.com.talrolor.sms.channel.util.ErrorConstants;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;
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
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

//通道下的一个CMPP连接
public class CmppConnection implements Connection{

	private static final Logger log = LoggerFactory.getLogger(CmppConnection.class);
	/**
	 * Base directory under which the submit_fail and submitresp_fail logs are written.
	 */
	public static String ftpPath = ConfigUtil.getString("ftp.path");
	/**
	 * Kept as a string and parsed with Integer.valueOf each time a submit record is stored; it is
	 * the expiry in seconds of the smt_ keys.
	 */
	public static String expired = ConfigUtil.getString("expired");
	/**
	 * Data coding used when a request carries no msgFmt; it is 8 when the config key is absent.
	 */
	public static int systemMsgFmt = ConfigUtil.getInt("system_msgFmt", 8);
	/**
	 * Day stamp used in the daily submit counter keys.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Second-level timestamp for connTime and the reconnect thread name.
	 */
	private static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Starts from config, but the constructor overwrites it with the channel id from the
	 * connection parameter.
	 */
	public String channelId = ConfigUtil.getString("channelId");
	
	//bind
	private boolean bind = false;
	/**
	 * Once set, connect skips opening a socket, so neither the worker nor sendBytes can bring the
	 * link back.
	 */
	private boolean stop = false; //true代表手动停止通道
	
	/**
	 * Compared against "48" to pick the extended connect-response decoder and the V3 submit
	 * builders; any other value uses the plain ones.
	 */
	private String version;
	//通道信息
	private ConnectionParameter connParam;
	//保存提交记录失败时写入
	private FailLogWriter submitFailWriter = null;
	
	/**
	 * Refreshed on every send attempt that reaches the write step.
	 */
	private long lastUseTime = System.currentTimeMillis();
	private String ip;
	private int port;
	private Channel channel;
	private String localAddress;
	private String connTime;
	
	/**
	 * Per-channel failure bookkeeping: recordFailure on each rejected bind, bind timeout or
	 * connect error, and clearFailure on a successful bind.
	 */
	private ConnStatusStore channelStateTracker = new ConnStatusStore();
	
	/**
	 * Heartbeats sent since the last active-test response or successful bind; sendHeartBeat forces
	 * a reconnect when it reaches the configured threshold.
	 */
	private int noHeartbeatNum = 0;
	
		
	//CMPP_Submit_Resp队列
	private SubmitQueue waitToWriteSubmitRespQue;
	//CMPP_Deliver_Report队列
	private DeliverReportProcessor waitToWriteReportQue;
	//CMPP_Reply 队列
	private ReplyHandler waitToWriteReplyRespQue;
	/**
	 * True from the moment the TCP connect succeeds, whatever the bind outcome; cleared when the
	 * channel is closed here or a connect attempt throws.
	 */
	private boolean connected = false;
	//提交缓存不成功
	private FailLogWriter submitRespWriter = null;
		
	/**
	 * Background thread, started by the constructor, that calls connect every ten seconds while
	 * connected or bind is false.
	 */
	private ConnectWorker reconnectWorker;
	
	 /**
	  * Monitor that connect waits on for up to five seconds and onBindResp notifies;
	  * bindRespReceived tells connect whether the wait ended because a response arrived or because
	  * it timed out.
	  */
	 private Object bindLock = new Object();
	 private boolean bindRespReceived;
	//创建线程组
	 private EventLoopGroup eventLoopGroup =  new NioEventLoopGroup(4); 
	 /**
	  * Built once in initConnection and reused by every later connect.
	  */
	 private Bootstrap bootstrap=null; 
	 
	 /**
	  * Sub-connection name used in logs and in the channel_subconn_status_ key.
	  */
	 private String name;
	 /**
	  * Count of stored but unresolved submits. Here it is incremented when a record is saved,
	  * decremented on a failed send and reset to 0 by each new connection. It is passed in at
	  * construction, so other objects may hold the same counter.
	  */
	 private AtomicInteger windowSizeLock;
	 //失败连接数
	 private long connFailNum = 0;
	 //上次重新连接的时间
	 private long lastReconnectTime=0L;
	 /**
	  * Channel attribute holding this connection; it is set on every new channel, so code that
	  * only has the Channel can get back to this object.
	  */
	 public static final AttributeKey<CmppConnection> CMPP_CONN_KEY = AttributeKey.valueOf("cmpp_conn");
	 
	 
	/**
	 * Supplies the sequence id of every PDU built here.
	 */
	private SerialNumberGenerator cmppSequenceGen;
	
	
	public AtomicInteger atmi = new AtomicInteger();
	public long lastsendsecond = 0;
	//在当前通道下的连接序号
	private int index;
	
	/**
	 * Write buffer water marks: Netty reports the channel unwritable once more than 1 MiB is
	 * queued and writable again after it drains below 512 KiB; sendBytes and isChannelUsable read
	 * this through isWritable.
	 */
	private static final int BUFFER_SIZE_512K = 512 * 1024;
	private static final int BUFFER_SIZE_1M =  1024 * 1024;

	/**
	 * Creates the failure writers and the three per-connection queues, then connects synchronously
	 * through initConnection, which can block for the 5 s connect timeout plus the 5 s bind wait.
	 * Only after that is the reconnect worker started. Any exception is logged and swallowed, so
	 * the object can be returned without a running worker.
	 */
	public CmppConnection(ConnectionParameter connParam, String name, SerialNumberGenerator cmppSequenceGen, AtomicInteger windowSizeLock, int index) {
		try {
			this.connParam = connParam;
			this.cmppSequenceGen = cmppSequenceGen;
			this.index=index;
			ip = connParam.getIp();
			port = connParam.getPort();
			channelId = connParam.getChannelId();
			version = connParam.getVersion();
			this.name = name;
			this.windowSizeLock = windowSizeLock;
			// Holds JSON lines of submits whose Redis record could not be stored, under
			// <ftp.path>/submit_fail.
			submitFailWriter = new FailLogWriter(ftpPath + File.separator + "submit_fail", "recieveTemp_", "_"
					+ channelId, "yyyyMMddHHmm");

			// The reply, report and submit-response queues belong to this connection and are
			// closed with it; the submit-response queue also receives the window counter.
			waitToWriteReplyRespQue = new ReplyHandler(channelId, connParam.getAccessNumber(), connParam);
			waitToWriteReportQue = new DeliverReportProcessor(channelId, connParam.getSocketNum(), false);
			waitToWriteSubmitRespQue = new SubmitQueue(channelId, connParam.getSocketNum(), false, windowSizeLock,connParam);
			submitRespWriter = new FailLogWriter(ftpPath + File.separator + "submitresp_fail", "recieveTemp_", "_"
					+ channelId, "yyyyMMddHHmm");
		
			//1.创建连接，2.发送bind
			initConnection();
			//断线重连线程
			reconnectWorker = new ConnectWorker();
			// Thread name has the form "connwork-<channelId>-<yyyyMMddHHmmss>".
			reconnectWorker.setName("connwork-"+channelId+"-" + sdf1.format(new Date()));
	        reconnectWorker.start();
	        log.info(channelId+",start reconnect Thread:"+reconnectWorker.getName());
		} catch (Exception e1) {
			log.info(channelId+",连接失败:"+ip+":"+port+"_"+e1.getMessage(),e1);
		}
	}

	@Override
	public boolean isBind() {
		return bind;
	}

	/**
	 * Receives the raw connect-response body. A null body is ignored, which leaves connect to time
	 * out after five seconds.
	 */
	public void onBindResp(byte[] responseByte) {
		long result = 0;
		if(responseByte!=null){
			// Version "48" responses are decoded with ConnectRespExt and all others with
			// ConnectResp; both yield the status as a long.
			if ("48".equals(version)) {
				ConnectRespExt response = new ConnectRespExt();
				response.decode(responseByte, responseByte.length);
				result = response.getStatus();
				
			} else {
				ConnectResp response = new ConnectResp();
				response.decode(responseByte, responseByte.length);
				result = response.getStatus();
			}
			log.info(version+",Connection channelId:"+name+" BindResp result:" + result);
			// Status 0 counts as success: the heartbeat and failure counters are reset and the
			// four monitoring keys for this channel and sub-connection are deleted.
			if (result == 0) {
				bind = true;
				noHeartbeatNum = 0;
				channelStateTracker.clearFailure(channelId);
				connFailNum=0;
				JedisUtil.del("channel_conn_status_"+channelId);
				JedisUtil.del("channel_subconn_status_"+name);
				JedisUtil.del("channel_conn_num_"+channelId);
				JedisUtil.del("channel_conn_error_"+channelId);
				
			} else {
				// For any non-zero status, the status is stored in the status keys for 120 s and
				// the first error time is kept with setnx. The channel is then closed, so the
				// worker or the next send will reconnect.
				bind=false;
				channelStateTracker.recordFailure(channelId);
				JedisUtil.setex("channel_conn_status_"+channelId, result+"", 120);
				JedisUtil.setex("channel_subconn_status_"+name, result+"", 120);
				JedisUtil.setnx("channel_conn_error_"+channelId, LocalDateTime.now().toString());
				if(channel!=null){
					channel.close();
					connected = false;
				}
			}
			// Set before the notify, so that connect sees after waking that a response arrived.
			// This method is not synchronized on the instance, so it can run while connect holds
			// the instance lock inside bindLock.wait.
			bindRespReceived = true;
			synchronized (bindLock) {
				bindLock.notify();
			}
		}
	}

	/**
	 * Writes one PDU and reconnects first when needed. Type 1 skips the bind check, type 2 is a
	 * submit and gets a detailed log line, and other types log at debug. Returns 0 once the write
	 * is handed to Netty, and -1 when no usable link could be obtained or the write threw.
	 */
	private int sendBytes(byte[] sendMessage, boolean isHeartBeat, int type,String taskId,String mdn,String accessNum) {
		if(!connected || (type!=1 && !bind)){
			long now = System.currentTimeMillis();
			// Back-off: after five or more failed attempts, no reconnect is tried until 60 s have
			// passed since the last one. Example: with connFailNum 5 and the last attempt 20 s
			// ago, -1 is returned at once; 61 s after that attempt, connect is tried again.
			if(connFailNum>=5 && now-lastReconnectTime<60000){
				log.info(channelId+",connfailnum:"+connFailNum);				
				return -1;
			}
			log.info("重新连接:"+channelId);
			connect();
			lastReconnectTime=System.currentTimeMillis();
			// connect can leave connected true but bind false when the response timed out or was
			// rejected, so both flags are checked again. Each failure here raises connFailNum
			// toward the back-off limit.
			if(!connected || (type!=1 && !bind)){
				log.info("再次连接失败！ channelId:"+channelId+",ip:"+connParam.getIp());
				connFailNum++;
				return -1;
			}else{
				log.info("连接成功，激活! "+channelId);
			}
		}			
		int result = -1;
		try {
			lastUseTime = System.currentTimeMillis();
			// Above the high water mark, the code waits one second and then writes anyway.
			// writeAndFlush is asynchronous, so result 0 means the bytes were queued, not that
			// they reached the peer.
			if (channel.isWritable()){
				channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));
			}else{
				Thread.sleep(1000);
				channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));
			}
			result = 0;
			if (log.isDebugEnabled()) {
				log.debug(channelId + PduFormatter.format(sendMessage));
			}
			if(type==1){
				log.info(channelId+" bind socket end");
			}
			if(type==2){
				StringBuffer sb=new StringBuffer();
				sb.append(channelId).append(",taskId:").append(taskId).append(",mdn:").append(mdn).append(",acNum:")
						.append(accessNum).append(" socket end ");
				log.info(sb.toString()+ localAddress + ","+"isOpen:"+channel.isOpen()+",isActive:"+channel.isActive()
				+",isRegistered:"+channel.isRegistered()+",isWritable:"+channel.isWritable());
			}else{
				log.debug(channelId+" active socket end");
			}
			return result;
		} catch (Exception e) {
			log.info(channelId + ":" + PduFormatter.format(sendMessage));
			log.error(channelId + "_" + e.getMessage(), e);
			// result becomes 0 only after the write calls, so an exception thrown by the logging
			// after that point still reports success.
			if (result == 0) {
				return result;
			}else{		//返回的结果是-1
				if(type==2){
					log.error(channelId+"|"+ErrorConstants.SEND_ERROR+"|send task:"+taskId+",mdn:"+mdn+",accessNum:"+accessNum+" fail ! "+e);
					log.info("再次连接失败！ "+channelId);
					return -1;					
				}else{
					return -1;
				}
			}
		}
	}
	
	
	//重新建立连接并发送bind，不能并发执行
    public synchronized void connect() { //try to reconnect when disconnected.
		try {
			if(connected && bind){
				return ;
			}
			// Any previous open channel is closed first, so a link that is connected but unbound
			// is replaced rather than reused.
			if(channel!=null){
				if(channel.isOpen()){
					channel.close();
					connected = false;
					bind = false;
					log.info(name+",channel is close!");
				}
			}
			if(!stop){
				log.info(name+",bootstrap.connect:"+ip+":"+port);
				//建立链接，利用channel来发送数据
				channel = bootstrap.connect(ip,port).sync().channel(); //阻塞等待连接完成
				channel.attr(CMPP_CONN_KEY).set(this);
				connected = true;
				localAddress=channel.localAddress().toString();
				// The socket address string carries a leading slash, such as "/host:port", which
				// is trimmed to "host:port" for getLocalAddress.
				if (localAddress != null && localAddress.startsWith("/")) {
					localAddress = localAddress.substring(1);
				}
				// A fresh link has no outstanding submits on it, so the window counter starts
				// again from 0.
				windowSizeLock.set(0);
				connTime=sdf1.format(System.currentTimeMillis());
				log.info(name+",Send Bind "+version+","+localAddress);
				// Cleared before the bind is written, so a response from an earlier attempt cannot
				// satisfy this wait.
				bindRespReceived = false;
				byte[] bindMessage = buildBindMessage();
				channel.writeAndFlush(Unpooled.copiedBuffer(bindMessage)); //异步
				log.info(name+",Send Bind Finish");
				long b=System.currentTimeMillis();
				// Waits up to 5000 ms for onBindResp to notify. wait releases only bindLock, so
				// the instance lock stays held and other connect calls queue behind this one.
				synchronized (bindLock) {
					bindLock.wait(5000L); //阻塞等待bind响应
				}
				long d=(System.currentTimeMillis()-b)/1000;
				log.info(name+", Bind time:"+d);
				// No response arrived in time: a failure is counted and -1 plus the failure count
				// is published in Redis for 120 s. The channel is left open with connected true.
				if (!bindRespReceived) {
					connFailNum++;
					log.info(name+",等待bindresp超时...:" + ip+ ":"+ port);
					JedisUtil.setex("channel_conn_status_"+channelId, "-1", 120);
					JedisUtil.setex("channel_subconn_status_"+name, "-1", 120);
					JedisUtil.setex("channel_conn_num_"+channelId, connFailNum+"", 120);
					JedisUtil.setnx("channel_conn_error_"+channelId, LocalDateTime.now().toString());
					channelStateTracker.recordFailure(channelId);
				}
			}
		} catch (Exception ex) {
			// Connect or bind threw: the -1 status is published, the failure is recorded and both
			// flags are cleared.
			log.info(name+",尝试重连失败...:" + ip+ ":"+ port+"_"+ex.getMessage());
			JedisUtil.setex("channel_conn_status_"+channelId, "-1", 120);
			JedisUtil.setex("channel_subconn_status_"+name, "-1", 120);
			JedisUtil.setnx("channel_conn_error_"+channelId, LocalDateTime.now().toString());	
			channelStateTracker.recordFailure(channelId);
			connected = false;
			bind = false;
		}

	}
    
  //Bootstrap初始化
    //用来创建连接的
    public void initConnection() {
        // Configures the bootstrap only on the first call and then connects. TCP_NODELAY sends
        // each small PDU without delay, and SO_KEEPALIVE lets the OS probe idle links.
        try {
            if (bootstrap == null) {
                bootstrap = new Bootstrap();
                //设置TCP选项
                bootstrap.option(ChannelOption.TCP_NODELAY, true);
                bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
                // Bootstrap keeps a single handler, so after the second handler call
                // CmppChannelInitializer is what each new channel is initialized with.
                bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.INFO))
                .handler(new CmppChannelInitializer());
                // Limits the blocking connect in connect to five seconds.
                bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000);
                bootstrap.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, BUFFER_SIZE_1M);
                bootstrap.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, BUFFER_SIZE_512K);
            }
            connect();         
            
            // connected reflects only the TCP connect; the bind outcome comes separately through
            // onBindResp.
            if(connected){
            	log.info("Build Connection success channelId: " + channelId);         		
			}else{
				log.info("Build Connection fail channelId: " + channelId);
			}
        }catch (Exception e) {
            e.printStackTrace();
            log.info(name+",连接失败...:" + ip+ ":"+ port+" / "+channelId);
            JedisUtil.setex("channel_conn_status_"+channelId, "-1", 120);
            JedisUtil.setex("channel_subconn_status_"+name, "-1", 120);
            JedisUtil.setnx("channel_conn_error_"+channelId, LocalDateTime.now().toString());
            channelStateTracker.recordFailure(channelId);
        }
    }
    
    /**
     * Usable means open, active and below the write-buffer high water mark; the bind state is not
     * checked.
     */
    public boolean isChannelUsable() {
    	if(channel == null){
    		return false;
    	}
    	if (channel.isOpen() && channel.isActive() && channel.isWritable())
    		return true;
    	else
    		return false;
    	
    }

	/**
	 * Connect PDU built from the login, password and version of the current connection parameter,
	 * with a fresh sequence number.
	 */
	public byte[] buildBindMessage() {
		String systemID = connParam.getLogin();
		String password = connParam.getPassword();
		String version = connParam.getVersion();
		ConnectMessage request = new ConnectMessage(systemID, password,version,cmppSequenceGen.nextNumber());
		log.info("bind channelId:" + channelId + "," + systemID);
		return request.toBytes();
	}

	/**
	 * Active-test PDU; each call uses up one sequence number.
	 */
	public byte[] buildActiveTestMessage() {
		ActiveTestMessage request = new ActiveTestMessage(cmppSequenceGen.nextNumber());

		return request.toBytes();
	}

	/**
	 * Builds one segment of a split message. A non-empty msgFmt must be numeric and overrides
	 * systemMsgFmt. index is zero-based and is passed as index + 1, so the first of three segments
	 * is built with size 3 and position 1.
	 */
	public CmppSubmitRequest buildSubmitBytes(String sourceMdn, String mdn, byte[] content, int size, int index, String spid, String msgFmt) {
		int coding = systemMsgFmt;
		if (msgFmt != null && !"".equals(msgFmt)) {
			coding = Integer.valueOf(msgFmt);
		}
		return new CmppSubmitRequest(0,
				size,
				index + 1,
				1,
				0,
				connParam.getServiceType(),
				connParam.getFeeUserType(),
				connParam.getFeeTerminalId(),
				2,
				0,
				1, coding, connParam.getCorpId(), connParam.getFeeType(), connParam.getFee(), "", "", sourceMdn, 1, mdn, 0, 0,
				content, "", cmppSequenceGen.nextNumber());
	}
	
	/**
	 * Takes the same arguments as buildSubmitBytes but produces the V3 request used when version
	 * is "48".
	 */
	public CmppSubmitRequestV3 buildSubmit48Bytes(String sourceMdn, String mdn, byte[] content, int size, int index, String spid, String msgFmt) {
				int coding = systemMsgFmt;
				if (msgFmt != null && !"".equals(msgFmt) ) {
					coding = Integer.valueOf(msgFmt);
				}
				return new CmppSubmitRequestV3(0,
						size,
						index + 1,
						1,
						0,
						connParam.getServiceType(),
						connParam.getFeeUserType(),
						connParam.getFeeTerminalId(),
						2,
						0,
						1, coding, connParam.getCorpId(), connParam.getFeeType(), connParam.getFee(), "", "", sourceMdn, 1, mdn, 0, 0,
						content, "", cmppSequenceGen.nextNumber());
	}

	/**
	 * Single-part text submit: it passes 1 and 1 where the segment builder passes size and index +
	 * 1, and 0 where that builder passes 1.
	 */
	public CmppSubmitRequest buildSubmitText(String sourceMdn, String mdn, String content, String spid, String msgFmt) {
		int coding = systemMsgFmt;
		if (msgFmt != null && !"".equals(msgFmt) ) {
			coding = Integer.valueOf(msgFmt);
		}
		return new CmppSubmitRequest(0,
				1,
				1,
				1, 0, connParam.getServiceType(),
				connParam.getFeeUserType(),
				connParam.getFeeTerminalId(),
				2,
				0, 0, coding, connParam.getCorpId(),
				connParam.getFeeType(), connParam.getFee(), "", "", sourceMdn, 1, mdn, 0, 0, content, "",
				cmppSequenceGen.nextNumber());
	}
	
	/**
	 * Builds a CmppSubmit instead of a CmppSubmitRequest; the text paths pick it only for sp and
	 * channel values listed in the nosend config keys.
	 */
	public CmppSubmit buildSubmitNoSend(String sourceMdn, String mdn, String content, String spid, String msgFmt) {
		int coding = systemMsgFmt;
		if (msgFmt != null && !"".equals(msgFmt) ) {
			coding = Integer.valueOf(msgFmt);
		}
		return new CmppSubmit(0,
				1,
				0, 
				connParam.getServiceType(),
				connParam.getFeeUserType(),
				connParam.getFeeTerminalId(),
				2,
				 coding, connParam.getCorpId(),
				connParam.getFeeType(), connParam.getFee(), "", "", sourceMdn, 1, mdn, 0, 0, content, "",
				cmppSequenceGen.nextNumber());
	}
	
	/**
	 * V3 counterpart of buildSubmitText, used when version is "48".
	 */
	public CmppSubmitRequestV3 buildSubmit48Text(String sourceMdn, String mdn, String content, String spid, String msgFmt) {
				int coding = systemMsgFmt;
				if (msgFmt != null && !"".equals(msgFmt) ) {
					coding = Integer.valueOf(msgFmt);
				}
				return new CmppSubmitRequestV3(0,
						1,
						1,
						1, 0, connParam.getServiceType(),
						connParam.getFeeUserType(),
						connParam.getFeeTerminalId(),
						2,
						0, 0, coding, connParam.getCorpId(),
						connParam.getFeeType(), connParam.getFee(), "", "", sourceMdn, 1, mdn, 0, 0, content, "",
						cmppSequenceGen.nextNumber());
	}

	//构建分片提交报文，提交记录写入redis pipeline
	@Override
	public byte[] getsendSubmit(SendRequest sendRequest, byte[] conArr, int index, Pipeline pipeline) {
		// Builds the segment PDU and queues its Redis record into the caller's pipeline without
		// syncing it. The caller must sync the pipeline and then send the returned bytes with
		// sendSubmit(SendRequest, byte[]), which relies on the sequence id set here.
		byte[] buff_in;
		int res=-1;
		String callMdn=sendRequest.getCallMdn();
		String taskId=sendRequest.getTaskId();
		String mdn=sendRequest.getMdn();
		
		int size=sendRequest.getSize();
		String spid=sendRequest.getSpId();
		
		long sendTime=sendRequest.getSendTime();
		sendRequest.getNum();
		String id="";
		String newCallmdn=callMdn;

		// When only the extension is to be sent, the first accessNumber.length() characters are
		// cut off without checking that they match. For example, accessNumber "12345" and callMdn
		// "123456789" give "6789", and a callMdn no longer than the access number becomes empty.
		if("1".equals(connParam.getIs_only_expand())){
			//去掉接入号，只保留扩展号
			String accessNumber=connParam.getAccessNumber();
			if(accessNumber!=null){
				if(accessNumber.length()>=callMdn.length()){
					newCallmdn="";
				}else{
					newCallmdn=callMdn.substring(accessNumber.length());
				}
			}		
		}
		
		if("48".equals(version)){
			CmppSubmitRequestV3 request=buildSubmit48Bytes(newCallmdn, mdn, conArr, size, index,spid,sendRequest.getMsgFmt());
			// The sequence id chosen by the builder becomes both the request's sequenceId and the
			// suffix of the smt_ key.
			id=String.valueOf(request.getHeader().getSequenceId().getValue());
			buff_in = request.toBytes();			
		}else{
			CmppSubmitRequest request = buildSubmitBytes(newCallmdn, mdn, conArr, size, index,spid,sendRequest.getMsgFmt());
			id=String.valueOf(request.getHeader().getSequenceId().getValue());
			buff_in = request.toBytes();
		}
		
		sendRequest.setSequenceId(id);
		// An existing send time is kept; only a zero value is stamped with the current time.
		if(sendTime==0){
			sendRequest.setSendTime(System.currentTimeMillis());
		}

		
		// The JSON round trip drops the contentByte payload from the logged line and from the
		// failure-log entry; the Redis record itself is the serialized SendRequest.
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
		json.remove("contentByte");
		String sendR=json.toJSONString();
		log.info(sendR);
		// Example: channel "C1" with sequence 1001 gives the key "smt_C1_1001".
		String key = "smt_" + channelId + "_" + id;
		try {
			saveSubmitToPipeline(pipeline,key ,sendRequest, Integer.valueOf(expired),channelId ,windowSizeLock);			
		} catch (Exception e) {
			// If queuing fails, the JSON line goes to the submit_fail writer and the PDU is still
			// returned for sending.
			log.error(sendR + "_" + e.getMessage(), e);
			submitFailWriter.write(sendR);
		}
		return buff_in;
	}
	//写入pipeline，由调用方执行sync
	public static boolean saveSubmitToPipeline(Pipeline pipeline,String key, SendRequest sendRequest, int seconds, String channelId,
			AtomicInteger windowSizeLock) throws Exception {
		// An empty key returns false and queues nothing. Otherwise the serialized request is
		// queued with the expired TTL and its send time is put in the channel's submit_timeout
		// hash. The window is counted at once, before the pipeline is synced.
		if (StringUtil.isNullOrEmpty(key)) {
			return false;
		}
		
		pipeline.setex(key.getBytes(), Integer.valueOf(expired), JedisUtil.serialize(sendRequest));
		pipeline.hset("submit_timeout_" + channelId, key, String.valueOf(sendRequest.getSendTime()));
		windowSizeLock.incrementAndGet();
		
		return true;
	}
	
	public static boolean saveSubmitToDatabase(int database,String key, SendRequest sendRequest, int seconds, String channelId,
			AtomicInteger windowSizeLock) throws Exception {
		// Makes the same two writes as saveSubmitToPipeline on a dedicated connection to the given
		// database and syncs them before returning. The pipeline and Jedis connection are released
		// in finally, even when serialization or sync throws.
		if (StringUtil.isNullOrEmpty(key)) {
			return false;
		}
		Jedis jedis=null;
		Pipeline pipeline=null;
		
		try {
			jedis=JedisUtil.getJedis(database);
			pipeline=jedis.pipelined();
			pipeline.setex(key.getBytes(), Integer.valueOf(expired), JedisUtil.serialize(sendRequest));
			pipeline.hset("submit_timeout_" + channelId, key, String.valueOf(sendRequest.getSendTime()));
			windowSizeLock.incrementAndGet();
			pipeline.sync();
			return true;
		} finally {
			if (pipeline != null) {
				pipeline.close();
			}
			if (jedis != null) {
				JedisUtil.closeJedis(database, jedis);
			}
		}		
	}
	
	
  	//构建文本提交报文，提交记录写入redis pipeline
  	@Override
  	public byte[] getsendSubmit(SendRequest sendRequest, String content, Pipeline pipeline) {
  		// Text variant of the pipeline builder, with the same access-number trimming, sequence id,
  		// send time and Redis steps; for versions other than "48", the nosend check picks the PDU
  		// type.
  		byte[] buff_in;
  		String callMdn=sendRequest.getCallMdn();
  		String mdn=sendRequest.getMdn();
  		long sendTime=sendRequest.getSendTime();
  		String spid=sendRequest.getSpId();
  		String id="";
  		String newCallmdn=callMdn;	
  		if("1".equals(connParam.getIs_only_expand())){
  			//去掉接入号，只保留扩展号
  			String accessNumber=connParam.getAccessNumber();
  			if(accessNumber!=null){
  				if(accessNumber.length()>=callMdn.length()){
  					newCallmdn="";
  				}else{
  					newCallmdn=callMdn.substring(accessNumber.length());
  				}
  			}		
  		}
  		if("48".equals(version)){
  			CmppSubmitRequestV3 request=buildSubmit48Text(newCallmdn, mdn, content,spid,sendRequest.getMsgFmt());
  			id=String.valueOf(request.getHeader().getSequenceId().getValue());
  			buff_in = request.toBytes();			
  		}else{
  			// Both tests are substring matches on the raw config strings, so a channel id matches
  			// if it appears anywhere inside the nosend_channel value.
  			if(ConfigUtil.getString("nosend_sp").contains(spid) && ConfigUtil.getString("nosend_channel").contains(channelId)){
  				CmppSubmit request = buildSubmitNoSend(newCallmdn, mdn, content,spid,sendRequest.getMsgFmt());
  				id=String.valueOf(request.getHeader().getSequenceId().getValue());
  				buff_in = request.toBytes();
  			}else{
  				CmppSubmitRequest request = buildSubmitText(newCallmdn, mdn, content,spid,sendRequest.getMsgFmt());
  				id=String.valueOf(request.getHeader().getSequenceId().getValue());
  				buff_in = request.toBytes();
  			}
  		}
  		sendRequest.setSequenceId(id);
  		if(sendTime==0){
  			sendRequest.setSendTime(System.currentTimeMillis());
  		}
  		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
  		json.remove("contentByte");
  		String sendR=json.toJSONString();
  		log.info(sendR);
  		String key = "smt_" + channelId + "_" + id;
  		try {
  			saveSubmitToPipeline(pipeline,key ,sendRequest, Integer.valueOf(expired),channelId ,windowSizeLock);		
  		} catch (Exception e) {
  			log.error(sendR + "_" + e.getMessage(), e);
  			submitFailWriter.write(sendR);
  		}
  		return buff_in;
  	}
	
	
	//发送已构建好的提交报文
	@Override
	public int sendSubmit(SendRequest sendRequest, byte[] buff_in){
		// Sends bytes prepared by getsendSubmit. The sequence id must already be set on the
		// request, because it names the Redis key removed on failure.
		String callMdn=sendRequest.getCallMdn();
		String mdn=sendRequest.getMdn();
		String taskId=sendRequest.getTaskId();
		String spid=sendRequest.getSpId();
		String id=sendRequest.getSequenceId();
		int res=-1;
		
		String key = "smt_" + channelId + "_" + id;

		
		// newCallmdn is used only in the failure log; sendRaw receives the untrimmed callMdn.
		String newCallmdn=callMdn;
		if("1".equals(connParam.getIs_only_expand())){
			//去掉接入号，只保留扩展号
			String accessNumber=connParam.getAccessNumber();
			if(accessNumber!=null){
				if(accessNumber.length()>=callMdn.length()){
					newCallmdn="";
				}else{
					newCallmdn=callMdn.substring(accessNumber.length());
				}
			}		
		}
		
		// Type 2 marks a submit, so sendBytes requires a bound link and reconnects first if
		// needed.
		res=sendRaw(callMdn, mdn, buff_in, 2, taskId);
		if (res == -1) { //发送失败，写入提交响应队列并清除缓存
			// The result "99", with msgId set to the sequence id, goes to the submit-response
			// queue. The record is then deleted from Redis database 5 and the window slot is
			// released.
			sendRequest.setResult("99");
			sendRequest.setMsgId(id);
			log.info("========paId:" + channelId + ",taskId:" + taskId
					+ ",mdn:" + mdn + ",callMdn:"
					+ newCallmdn + ",spId:" + spid + ",connfailnum:" + connFailNum);	
			try {
				// If writeSubmitLog throws IOException, the Redis deletes and the window decrement
				// after it do not run.
				waitToWriteSubmitRespQue.writeSubmitLog(sendRequest);
				JedisUtil.del(5,key);
				JedisUtil.hdel(5,"submit_timeout_" + channelId,key);
				windowSizeLock.decrementAndGet();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}else{
			// A successful hand-off clears the failure count, so the back-off in sendBytes starts
			// over.
			connFailNum=0;
		}
		return res;
	}
	
	
	//构建文本提交报文、写入redis并发送
	@Override
	public int sendSubmit(SendRequest sendRequest, String content){
		// Builds, stores and sends a text submit in one call. The Redis record is written
		// synchronously to database 5 before sendRaw, so it already exists when the bytes go out;
		// a storage failure is only logged and the send still happens.
		byte[] buff_in;
		int res=-1;
		String callMdn=sendRequest.getCallMdn();
		String mdn=sendRequest.getMdn();
		String taskId=sendRequest.getTaskId();
		long sendTime=sendRequest.getSendTime();
		String spid=sendRequest.getSpId();
		sendRequest.getNum();
		String id="";
		
		String newCallmdn=callMdn;

		if("1".equals(connParam.getIs_only_expand())){
			//去掉接入号，只保留扩展号
			String accessNumber=connParam.getAccessNumber();
			if(accessNumber!=null){
				if(accessNumber.length()>=callMdn.length()){
					newCallmdn="";
				}else{
					newCallmdn=callMdn.substring(accessNumber.length());
				}
			}		
		}
		if("48".equals(version)){
			CmppSubmitRequestV3 request=buildSubmit48Text(newCallmdn, mdn, content,spid,sendRequest.getMsgFmt());
			id=String.valueOf(request.getHeader().getSequenceId().getValue());
			buff_in = request.toBytes();
		}else{
			if(ConfigUtil.getString("nosend_sp").contains(spid) && ConfigUtil.getString("nosend_channel").contains(channelId)){
				CmppSubmit request = buildSubmitNoSend(newCallmdn, mdn, content,spid,sendRequest.getMsgFmt());
				id=String.valueOf(request.getHeader().getSequenceId().getValue());
				buff_in = request.toBytes();
			}else{
				CmppSubmitRequest request = buildSubmitText(newCallmdn, mdn, content,spid,sendRequest.getMsgFmt());
				id=String.valueOf(request.getHeader().getSequenceId().getValue());
				buff_in = request.toBytes();
			}
		}
		
		sendRequest.setSequenceId(id);
		if(sendTime==0){
			sendRequest.setSendTime(System.currentTimeMillis());
		}
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
		json.remove("contentByte");
		String sendR=json.toJSONString();
		log.info(sendR);
		String key = "smt_" + channelId + "_" + id;
		
		try {
			saveSubmitToDatabase(5,key ,sendRequest, Integer.valueOf(expired),channelId ,windowSizeLock);			
		} catch (Exception e1) {
			log.error(sendR + "_" + e1.getMessage(), e1);
			submitFailWriter.write(sendR);
		}
		res=sendRaw(callMdn, mdn, buff_in, 2, taskId);
		// The daily counter "stat_<yyyyMMdd>_submit_count_<channelId>" is incremented for every
		// attempt, whether or not the send succeeded.
		JedisUtil.incr("stat_"+sdf.format(new Date())+"_submit_count_"+channelId);
		if (res == -1) { //发送失败，写入提交响应队列并清除缓存
			sendRequest.setResult("99");
			sendRequest.setMsgId(id);
			log.info("========paId:" + channelId + ",taskId:" + taskId
					+ ",mdn:" + mdn + ",callMdn:"
					+ newCallmdn + ",spId:" + spid + ",connfailnum:" + connFailNum);	
			try {
				waitToWriteSubmitRespQue.writeSubmitLog(sendRequest);
				JedisUtil.del(5,key);
				JedisUtil.hdel(5,"submit_timeout_" + channelId,key);
				windowSizeLock.decrementAndGet();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}else{
			connFailNum=0;
		}
		return res;
	}
	
	//构建分片提交报文、写入redis并发送
	@Override
	public int sendSubmit(SendRequest sendRequest, byte[] conArr, int index) {
		// Segment counterpart of the text sendSubmit, called once per part with index selecting
		// the part number. Storage, sending, counting and failure handling follow the same order.
		byte[] buff_in;
		int res=-1;
		String callMdn=sendRequest.getCallMdn();
		String taskId=sendRequest.getTaskId();
		String mdn=sendRequest.getMdn();
		
		int size=sendRequest.getSize();
		String spid=sendRequest.getSpId();
		
		long sendTime=sendRequest.getSendTime();
		sendRequest.getNum();
		String id="";

		String newCallmdn=callMdn;
		
		if("1".equals(connParam.getIs_only_expand())){
			//去掉接入号，只保留扩展号
			String accessNumber=connParam.getAccessNumber();
			if(accessNumber!=null){
				if(accessNumber.length()>=callMdn.length()){
					newCallmdn="";
				}else{
					newCallmdn=callMdn.substring(accessNumber.length());
				}
			}		
		}
				
		if("48".equals(version)){
			CmppSubmitRequestV3 request=buildSubmit48Bytes(newCallmdn, mdn, conArr, size, index,spid,sendRequest.getMsgFmt());
			id=String.valueOf(request.getHeader().getSequenceId().getValue());
			buff_in = request.toBytes();			
		}else{
			CmppSubmitRequest request = buildSubmitBytes(newCallmdn, mdn, conArr, size, index,spid,sendRequest.getMsgFmt());
			id=String.valueOf(request.getHeader().getSequenceId().getValue());
			buff_in = request.toBytes();
		}
		
		sendRequest.setSequenceId(id);
		if(sendTime==0){
			sendRequest.setSendTime(System.currentTimeMillis());
		}
		
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
		json.remove("contentByte");
		String sendR=json.toJSONString();
		log.info(sendR);
		String key = "smt_" + channelId + "_" + id;
		
		try {
			saveSubmitToDatabase(5,key ,sendRequest, Integer.valueOf(expired),channelId ,windowSizeLock);			
		} catch (Exception e1) {
			log.error(sendR + "_" + e1.getMessage(), e1);
			submitFailWriter.write(sendR);
		}
		
		res=sendRaw(callMdn, mdn, buff_in, 2, taskId);
		JedisUtil.incr("stat_"+sdf.format(new Date())+"_submit_count_"+channelId);
		if (res == -1) { //发送失败，写入提交响应队列并清除缓存
			sendRequest.setResult("99");
			sendRequest.setMsgId(id);
			log.info("=========paId:" + channelId + ",taskId:" + taskId
					+ ",mdn:" + mdn + ",callMdn:"
					+ newCallmdn + ",spId:" + spid + ",connfailnum:" + connFailNum);	
			try {
				waitToWriteSubmitRespQue.writeSubmitLog(sendRequest);
				JedisUtil.del(5,key);
				JedisUtil.hdel(5,"submit_timeout_" + channelId,key);
				windowSizeLock.decrementAndGet();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}else{
			connFailNum=0;
		}
		return res;
	}
	
	/**
	 * Maps its arguments onto sendBytes: sourceMdn becomes the accessNum shown in the submit log
	 * line, and the heartbeat flag is always false.
	 */
	public int sendRaw(String sourceMdn, String mdn, byte[] buff_in, int type, String taskId) {
		return sendBytes(buff_in, false, type,taskId,mdn,sourceMdn);
	}

	/**
	 * Sends an active test as type 3, which needs a bound link and may trigger a reconnect inside
	 * sendBytes. The miss count rises on every call and is reset only by onHeartBeatResp or a
	 * successful bind. When it reaches ChannelConfig.defaultSendSleepTime, parsed as an integer,
	 * the channel is closed and reconnected; with a threshold of 3, the third heartbeat in a row
	 * without a response forces the reconnect.
	 */
	public int sendHeartBeat() {
		byte[] buff_in = buildActiveTestMessage();
		int result = sendBytes(buff_in, true, 3,null,null,null);
		noHeartbeatNum++;
		if(noHeartbeatNum>=Integer.valueOf(ChannelConfig.defaultSendSleepTime)){
			log.info(name+",noHeartbeat_num="+noHeartbeatNum);
			if(channel!=null){
				if(channel.isOpen()){
					channel.close();
					connected = false;
					bind = false;
					log.info(name+",noHeartbeat_num alarm,channel is close!");
				}
			}			
			connect();
		}
		return result;
	}

	public String getChannelIdValue() {
		return channelId;
	}

	//服务端返回的心跳包信息
	public void onHeartBeatResp(byte[] responseByte) {
		// Any active-test response clears the miss count; the body is not inspected.
		noHeartbeatNum = 0;
	}

	/**
	 * Required by Connection; this connection ignores the worker.
	 */
	@Override
	public void setWork(WaitToSendQue.PoolWorker work) {
		
	}


	public FailLogWriter getSubmitRespWriter() {
		return submitRespWriter;
	}

	public void setSubmitRespWriter(FailLogWriter submitRespWriter) {
		this.submitRespWriter = submitRespWriter;
	}

	public ConnectionParameter getConnParam() {
		return connParam;
	}

	@Override
	//更新通道信息
	public void setConnParam(ConnectionParameter connParam) {
		// The new ip and port take effect on the next connect. The open channel, channelId and
		// version keep their current values, and the report queue is not given the new parameter.
		this.connParam = connParam;
		ip=connParam.getIp();
		port=connParam.getPort();
		
		this.waitToWriteReplyRespQue.setAccessNum(connParam.getAccessNumber());
		this.waitToWriteReplyRespQue.setConnParam(connParam);
		
		this.waitToWriteSubmitRespQue.setConnParam(connParam);
	}

	@Override
	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public long getLastUseTime() {
		return lastUseTime;
	}

	public void setLastUseTime(long lastUseDate) {
		this.lastUseTime = lastUseDate;
	}

	public int getNoHeartbeatNum() {
		return noHeartbeatNum;
	}

	public void setNoHeartbeatNum(int noHeartbeat_num) {
		this.noHeartbeatNum = noHeartbeat_num;
	}

	public String getVersion() {
		return version;
	}

	public void setWaitToWriteSubmitRespQue(SubmitQueue waitToWriteSubmitRespQue) {
		this.waitToWriteSubmitRespQue = waitToWriteSubmitRespQue;
	}

	public DeliverReportProcessor getWaitToWriteReportQue() {
		return waitToWriteReportQue;
	}

	public void setWaitToWriteReportQue(DeliverReportProcessor waitToWriteReportQue) {
		this.waitToWriteReportQue = waitToWriteReportQue;
	}

	public ReplyHandler getWaitToWriteReplyRespQue() {
		return waitToWriteReplyRespQue;
	}

	public void setWaitToWriteReplyRespQue(ReplyHandler waitToWriteReplyRespQue) {
		this.waitToWriteReplyRespQue = waitToWriteReplyRespQue;
	}

	public SubmitQueue getWaitToWriteSubmitRespQue() {
		return waitToWriteSubmitRespQue;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
	public Channel getChannel(){
		return channel;
	}
	
	public void setChannel(Channel channel){
		this.channel = channel;
	}
	
	//关闭长连接所有的线程
	@Override
	public void close() {
		// The order is: set stop, end the worker and wake it from its ten-second wait, close the
		// channel, shut down the event loop group, then close the three queues. Exceptions are
		// only logged.
		stop=true;
		log.info(name+",cmppconnetc stop:"+stop);
		try {
			bind=false;
			log.info(name+",start close connectWork Thread:"+reconnectWorker.getName());
			if(reconnectWorker!=null){
				reconnectWorker.close();
				// notify needs the worker's monitor, which is the same object its run loop waits
				// on.
				synchronized(reconnectWorker){
	            	reconnectWorker.notify();
		        }	
		        log.info(name+",end close reconnect Thread:"+reconnectWorker.getName());
			}			
			closeChannel();					
			// stop is set, so nothing connects on this group again.
			eventLoopGroup.shutdownGracefully();
			if(waitToWriteReplyRespQue!=null){
				waitToWriteReplyRespQue.close();
			}
			if(waitToWriteSubmitRespQue!=null){
				waitToWriteSubmitRespQue.close();
			}
			if(waitToWriteReportQue!=null){
				waitToWriteReportQue.close();
			}
			log.info(name+",socket is close!");
		} catch (Exception e1) {
			log.info(name+",socket is close!");
		}
		
	}
	
	/**
	 * Closes the current channel, if any, without touching connected; errors are logged.
	 */
	private void closeChannel(){
		try {
			if(channel!=null){
				try {
					log.info(name+",channel.close() start:"+channel.localAddress().toString());
					channel.close();					
					log.info(name+",channel.close() end");
				} catch (Exception ex) {
					log.error(name+",关闭channel出错，reason:"+ex.getMessage());
				}
			}else{
				log.info(name+",channel is null");
			}
		} catch (Exception ex) {
			log.error(name+",关闭channel出错，reason:"+ex.getMessage());
		}
	}


	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean isConnected) {
		this.connected = isConnected;
	}

	
	public void setBind(boolean isBind) {
		this.bind = isBind;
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

	@Override
	public Object getWindowSizeLock() {
		// Returns the window counter typed as Object, as the interface declares.
		return getWindowLock();
	}
	
	
	  /**
     * 用于连接断开后重新连接
     */
   
    public class ConnectWorker extends Thread {
        /**
         * Cleared by close; the loop checks it after each wait and again before calling connect.
         */
        private boolean running = true;

        @Override
        public void run() {
        	while(running) {
	    		 try {
	                 // This wait is the worker's own, and the worker is reconnectWorker, so the
	                 // outer close can wake it by notifying on the same object; otherwise it wakes
	                 // every ten seconds.
	                 synchronized(reconnectWorker) {
	                 		wait(1000 * 10);
	                 }
	             } catch (InterruptedException e) {
	                e.printStackTrace();
	             }
	    		 
	    		 // Reconnects whenever TCP is down or the bind has not succeeded. connect returns
	    		 // early if another path has already restored the link, and opens nothing when
	    		 // stop is set.
	    		 if ((!connected || !bind) && running ){
	    			 log.info(getName()+"ConnectWork:"+name+",isConnected:"+connected+",isBind:"+bind+",run:"+running);
	    			 connect();
	    		 }	        		
	        }
        	log.info(getName()+",ConnectWork run:"+running);
        }
        public void close() {
        	running = false;
        	log.info(getName()+",close ConnectWork");
        }       
    }
	
}
