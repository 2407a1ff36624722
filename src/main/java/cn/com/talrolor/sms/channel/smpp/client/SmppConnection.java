/*
 * Manages one client TCP link to an SMPP peer on a Netty event loop. The constructor builds the
 * bootstrap, connects and sends a bind, then starts a ConnectWorker thread that calls connect() on
 * every ten-second tick while the link is not both connected and bound. handleBindResp takes the
 * peer's reply, sets the bound flag, mirrors the link state into Redis status keys and wakes the
 * connect() call waiting on bindLock. Submits come in two styles: sendSubmit encodes, records and
 * writes at once, while getsendSubmit encodes and queues the record into a caller's pipeline, and
 * sendSubmit(SendRequest, byte[]) writes the bytes later. Submit and heartbeat writes go through
 * sendBytes, which reconnects first when needed; close() sets stop, ends the worker and shuts the
 * event loop.
 */
package cn.com.talrolor.sms.channel.smpp.client;

import cn.com.talrolor.sms.channel.bo.Connection;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.cmpp.client.CmppConnection;
import cn.com.talrolor.sms.channel.cmpp.client.ChannelConfig;
import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.queue.SubmitQueue;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.smpp.EnquireLink;
import cn.com.talrolor.sms.channel.smpp.SmppBindTransmitter;
import cn.com.talrolor.sms.channel.smpp.SmppBindTransmitterResp;
import cn.com.talrolor.sms.channel.smpp.SmppConstants;
import cn.com.talrolor.sms.channel.smpp.SmppIdGenerator;
import cn.com.talrolor.sms.channel.smpp.SubmitMessage;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.ConnStatusStore;
import cn.com.talrolor.sms.channel.util.ErrorConstants;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;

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

/**
 * One SMPP client socket: binds as transceiver, sends submit and enquire_link PDUs, and keeps
 * reconnecting through ConnectWorker until close().
 */
public class SmppConnection implements Connection {
    private static final Logger log = LoggerFactory.getLogger(SmppConnection.class);
    /**
     * Root folder for the submit_fail and submitresp_fail log writers created in the constructor.
     */
    public static String ftpPath = ConfigUtil.getValue("ftp.path");
    /**
     * Kept as text and parsed with Integer.valueOf on every submit save, so a non-numeric value
     * makes each save throw and the request goes to the submit fail log instead.
     */
    public static String expired = ConfigUtil.getValue("expired");
    /**
     * data_coding used when a request has no msgFmt; in SMPP data_coding, 8 selects UCS2.
     */
    public static int defaultCoding = ConfigUtil.getInt("system_msgFmt", 8);// 默认编码8
    private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");

    private static FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Starts from config but is replaced in the constructor by the connection parameter's channel
     * id; it names the Redis keys, the log lines and the fail-log files.
     */
    public String channelId = ConfigUtil.getValue("channelId");

    /**
     * True only after a bind response with status 0; cleared by a failed bind, by a reconnect that
     * closes the old channel, by connect errors, by close() and by setBind.
     */
    private boolean bound = false; // bind标记
    /**
     * Once true, connect() no longer opens a channel; set by close() and setStop.
     */
    private boolean stop = false; // 关闭标记
    private String version;
    private ConnectionParameter connParam;//通道参数
    private FailLogWriter submitFailWriter = null;
    /**
     * Refreshed each time sendBytes reaches its write step, whether or not the write then works.
     */
    private long lastUseDate = System.currentTimeMillis();
    private String ip;
    private int port;
    private Channel channel;// channel
    private String localAddr;
    /**
     * Counter passed in by the creator and also handed to SubmitQueue and to the submit save
     * calls; connect() resets it to 0 and a submit whose write fails decrements it.
     */
    private AtomicInteger windowSizeLock;
    private String connTime;
    private ConnStatusStore connStatusStore = new ConnStatusStore();
    /**
     * Heartbeats sent since the last enquire_link reply or the last successful bind.
     */
    private int noHeartbeatNum = 0;
    private SubmitQueue waitToWriteSubmitRespQue;
    private DeliverReportProcessor waitToWriteReportQue;
    private ReplyHandler waitToWriteReplyRespQue;

    private boolean connected = false;
    private FailLogWriter submitRespWriter = null;
    private ConnectWorker connWorker;// 断线重连线程
    /**
     * bindLock is the monitor that connect() waits on for the bind reply; bindRespReceived is set
     * by handleBindResp before the notify, and connect() reads it after the wait to tell a reply
     * from a timeout.
     */
    private Object bindLock = new Object();
    private boolean bindRespReceived;
    // netty client
    private EventLoopGroup eventLoop = new NioEventLoopGroup(4);
    private Bootstrap bootstrap = null;

    private String connName;

    public AtomicInteger atmi = new AtomicInteger();
    public long lastsendsecond = 0l;
    private int index;
    /**
     * Reconnects from sendBytes that still left the link unusable; reset by a successful bind and
     * by each successful submit write.
     */
    private long connFailNum = 0l;//连接失败的次数
    /**
     * Time of the latest reconnect attempt made from sendBytes, used with connFailNum to hold back
     * further attempts.
     */
    private long lastConnectTime = 0l;
    /**
     * connect() stores this connection on every new channel under this key, so code holding only
     * the channel can reach the owning connection.
     */
    public static final AttributeKey<SmppConnection> SMPP_CONN_KEY = AttributeKey.valueOf("smpp_conn");

    private static final int smallWriteBuffer = 512 * 1024;// 512KB
    private static final int largeWriteBuffer = 1 * 1024 * 1024; // 1MB
    /**
     * Comma-terminated list of channel ids whose destination numbers lose a leading "00"; the
     * check searches for channelId followed by a comma, so the last id in the list also needs a
     * trailing comma, as in "12,34,".
     */
    private static String guijiChannels = ConfigUtil.getValueOrDefault("guiji_channel_qu0","");

    /**
     * Order matters: the writers and queues are built before initBootstrap, which connects and
     * binds synchronously, and only then is the reconnect thread started. Any exception is logged
     * and swallowed, so an object can be constructed with no bootstrap or no running worker.
     */
    public SmppConnection(ConnectionParameter connParam, String name, AtomicInteger windowSizeLock, int index) {
        try {
            // 设置访问参数
            this.connParam = connParam;
            this.ip = connParam.getIp();
            this.port = connParam.getPort();
            this.channelId = connParam.getChannelId();
            version = connParam.getVersion();
            this.connName = name;
            this.index = index;

            this.windowSizeLock = windowSizeLock;
            submitFailWriter = new FailLogWriter(ftpPath + File.separator + "submit_fail", "recieveTemp_",
                "_" + channelId, "yyyyMMddHHmm");
            waitToWriteReplyRespQue = new ReplyHandler(channelId, connParam.getAccessNumber(), connParam);
            waitToWriteReportQue = new DeliverReportProcessor(channelId, connParam.getSocketNum(), false);
            waitToWriteSubmitRespQue = new SubmitQueue(channelId, connParam.getSocketNum(), false, windowSizeLock,
                connParam);
            submitRespWriter = new FailLogWriter(ftpPath + File.separator + "submitresp_fail",
                "recieveTemp_", "_" + channelId, "yyyyMMddHHmm");
            initBootstrap();

            connWorker = new ConnectWorker();// 启动重连线程
            connWorker.setName("connwork-" + channelId);
            connWorker.start();
        } catch (Exception e1) {
            log.info(channelId + ",连接失败:" + ip + ":" + port
                    + "_" + e1.getMessage(), e1);
        }
    }

    @Override
    public boolean isBind() {
        return this.bound;
    }

    /**
     * Called with the peer's bind response; a null response is ignored and leaves connect() to
     * time out. Status 0 marks the link bound, resets the heartbeat and failure counters and
     * deletes the three Redis status keys; any other status is stored for 120 s under the channel
     * and sub-connection keys, the first error time is kept, and the channel is closed.
     */
    public void handleBindResp(SmppBindTransmitterResp response) {
        if (response != null) {
            int result = response.getCommandStatus();
            log.info("Connection channelId:" + this.connName + " BindResp result:" + result);
            if (result == 0) {
                this.bound = true;
                this.noHeartbeatNum = 0;
                connStatusStore.markConnected(this.channelId);
                this.connFailNum = 0;
                JedisUtil.del("channel_conn_status_" + channelId);
                JedisUtil.del("channel_subconn_status_" + this.connName);
                JedisUtil.del("channel_conn_error_" + this.channelId);
            } else {
                this.bound = false;
                connStatusStore.markDisconnected(channelId);
                JedisUtil.setex("channel_conn_status_" + channelId, result + "", 120);
                JedisUtil.setex("channel_subconn_status_" + this.connName, result + "", 120);
                String now = LocalDateTime.now().toString();
                // setnx keeps the time of the first failure; later failures do not overwrite it
                // until a successful bind deletes the key.
                JedisUtil.setnx("channel_conn_error_" + this.channelId,now);
                if (channel != null) {
                    channel.close();
                    connected = false;
                }
            }
            // Set before the notify; connect() checks this flag rather than the wake-up itself,
            // because a reply that arrives before connect() starts waiting sends its notify to
            // nobody.
            bindRespReceived = true;
            synchronized (bindLock) {
                bindLock.notify();
            }
        }
    }

    /**
     * 发送字节数据，未连接或未bind时先尝试重连
     * @param isHeartBeat 仅当心跳时为true
     */
    private int sendBytes(byte[] sendMessage, boolean isHeartBeat, int type, String taskId, String mdn, String
        accessNum) {

        // && binds tighter than ||: reconnect when the channel is not connected, or when it is
        // connected but unbound and this is not a bind write. Callers here pass type 2 for submits
        // and 3 for heartbeats; type 1 is logged as a bind write.
        if (!connected || (type!=1)&& (!bound)) {
            long now = System.currentTimeMillis();

            // After five or more failed reconnects, no new attempt is made within
            // SmppConstants.ONE_MINUTE_MS of the last one. Example: with connFailNum at 5, a call
            // inside that window returns -1 without connecting; once the window has passed,
            // connect() runs again, and another failure raises the count to 6.
            if (connFailNum >= 5 && (now - lastConnectTime) < SmppConstants.ONE_MINUTE_MS) {// 一分钟内连续失败过多，暂不重连
                log.info(channelId + ",connfailnum:" + connFailNum);
                return -1;
            }

            log.info("重新连接:" + channelId);
            connect();
            // Recorded after connect() returns, so the hold-back window is measured from the end
            // of an attempt that can take up to the 5 s connect timeout plus the 5 s bind wait.
            lastConnectTime = System.currentTimeMillis();
            if (!connected || (type!=1) && (!bound)) {
                log.info("再次连接失败！ channelId:" + channelId + ",ip:" + connParam.getIp());
                connFailNum++;
                return -1;
            } else {
                log.info("连接成功，激活! " + channelId);
            }
        }

        try {
            lastUseDate = System.currentTimeMillis();// 记录最后一次操作时间
            // When Netty's outbound buffer is above its high-water mark, the code waits 1 s once
            // and then writes regardless of writability.
            if (channel.isWritable()) {
                channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));// write
            } else {
                Thread.sleep(1000);
                channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));// write
            }
            
            if (log.isDebugEnabled()) {
                log.debug(channelId +  PduFormatter.bytesToHexString(sendMessage));
            }
            if (type == 1) {
                log.info(channelId + " bind socket end");
            }
            if (type == 2) {

                StringBuffer sb = new StringBuffer();
                sb.append(channelId).append(",taskId:").append(taskId).append(",mdn:").
                    append(mdn).append(",acNum:").append(accessNum).append(" socket end ");
                log.info(sb.toString() + localAddr + ",isOpen:" + channel.isOpen()
                    + ",isActive:" + channel.isActive() + ",isRegistered:" + channel.isRegistered() +
                    ",isWritable:" + channel.isWritable());
            }else{
            	log.debug(channelId + " active socket end");
            }
            // 0 means the bytes were handed to writeAndFlush; the outcome of the asynchronous
            // write is not awaited here.
            return 0;
        } catch (Exception e) {
            log.info(channelId + ":" + PduFormatter.bytesToHexString(sendMessage));
            e.printStackTrace();
            if(type==2){
                log.error(channelId + "|" + ErrorConstants.SEND_FAIL + "|send task:" + taskId + ",mdn:" + mdn +
                    ",accessNum:" + accessNum + " fail ! " + e);
                log.info("再次连接失败！ " + channelId);
                return -1;
            }
            return -1;
        }

    }

    /**
     * synchronized so the reconnect thread, sendBytes and sendHeartbeat cannot run two connect
     * attempts at once. A link that is already connected and bound is left alone. Otherwise an
     * open channel is closed first and, unless stop is set, a new one is opened, this connection
     * is attached to it, the window is reset, and a bind is written straight to the channel. The
     * call then blocks up to 5 s for handleBindResp. Exceptions clear both flags and publish -1
     * status keys to Redis.
     */
    public synchronized void connect() {
        String now = LocalDateTime.now().toString();
        try {
            if (connected && bound) {
                return;
            }
            // 连接时，关闭原来的channel
            if (channel != null && channel.isOpen()) {
                channel.close();
                connected = false;
                bound = false;
                log.info(connName + ",channel is close!");
            }

            if (!stop) {
            	log.info(connName + ",bootstrap.connect:" + ip + ":" + port);
                // sync() blocks until the TCP connect succeeds or fails within
                // CONNECT_TIMEOUT_MILLIS (5000); a failure throws into the catch below.
                channel = bootstrap.connect(ip, port).sync().channel();
                channel.attr(SMPP_CONN_KEY).set(this);
                connected = true;
                // InetSocketAddress.toString() begins with "/" when no host name is known, so the
                // slash is removed before getLocalAddress hands the value out.
                localAddr = channel.localAddress().toString();
                if (localAddr != null && localAddr.startsWith("/")) {
                    localAddr = localAddr.substring(1);
                }
                // 重置发送窗口计数
                windowSizeLock.set(0);
                connTime = dateTimeFormat.format(System.currentTimeMillis());
                log.info(connName + ",Send Bind " + version+","+localAddr);
                // Reset before the bind is written so the check after the wait reflects only a
                // reply to this bind.
                this.bindRespReceived = false;
                byte[] bindMessage = buildBindBytes();
                channel.writeAndFlush(Unpooled.copiedBuffer(bindMessage));// write
                log.info(connName + ",Send Bind Finish");
                long b = System.currentTimeMillis();
                // 等待bind_resp response包
                synchronized (bindLock) {
                    // wait(5000) returns on a notify from handleBindResp or after 5 s; on a
                    // timeout bound stays false, and the reconnect thread or the next send tries
                    // again.
                    bindLock.wait(5000);
                }
                long d = (System.currentTimeMillis() - b) / 1000;
                log.info(connName + ", Bind time:" + d);
                // On timeout the channel stays open and connected stays true, so the next
                // connect() closes it before opening a fresh one.
                if (!this.bindRespReceived) {// 未收到回复
                    log.info(connName + ",等待bindresp超时...:" + ip + ":"
                            + port);
                    JedisUtil.setex("channel_conn_status_" + channelId, "-1", 120);
                    JedisUtil.setex("channel_subconn_status_" + this.connName, "-1", 120);
                    JedisUtil.setnx("channel_conn_error_" + this.channelId,now);
                    connStatusStore.markDisconnected(channelId);
                }
            }
        } catch (Exception ex) {
            log.info(connName + ",尝试重连失败...:" + ip + ":" + port + "_" + ex.getMessage());
            JedisUtil.setex("channel_conn_status_" + channelId, "-1", 120);
            JedisUtil.setex("channel_subconn_status_" + this.connName, "-1", 120);
            JedisUtil.setnx("channel_conn_error_" + this.channelId,now);
            connStatusStore.markDisconnected(channelId);
            connected = false;
            bound = false;
        }
    }

    /**
     * Builds the bootstrap only when it is still null, with Nagle turned off, TCP keep-alive and a
     * 5 s connect timeout, then makes a connect attempt. A second call skips the build and only
     * tries to connect.
     */
    public void initBootstrap() {
        try {
            if (bootstrap == null) {
                bootstrap = new Bootstrap();
                bootstrap.option(ChannelOption.TCP_NODELAY, true);
                bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
                bootstrap.group(eventLoop).channel(NioSocketChannel.class)
                        .handler(new LoggingHandler(LogLevel.INFO)).
                        handler(new SmppChannelInitializer());

                bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000);

                  bootstrap.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK,
                    largeWriteBuffer);
                  bootstrap.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK,
                  smallWriteBuffer);
            }
            connect();
            if (connected) {
                log.info("Build Connection success channelId: " + channelId);
            } else {
                log.info("Build Connection fail channelId: " + channelId);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            log.info("连接失败...:" + ip + ":" + port + " / " + channelId);
            JedisUtil.setex("channel_conn_status_" + channelId, "-1", 120);
            JedisUtil.setex("channel_subconn_status_" + this.connName, "-1", 120);
            String now = LocalDateTime.now().toString();
            JedisUtil.setnx("channel_conn_error_" + this.channelId,now);
            connStatusStore.markDisconnected(channelId);
        }
    }

    /**
     * True only when the channel exists and is open, active and below its write high-water mark;
     * unlike isBind, it says nothing about the SMPP bind.
     */
    public boolean isChannelActive() {
        if (channel == null) {
            return false;
        } else if (channel.isOpen() && channel.isActive()
                && channel.isWritable()) {
            return true;
        }
        return false;
    }

    /**
     * 生成bind包，systemID与password为Smpp接入分配的帐号与密码
     */
    public byte[] buildBindBytes() {
        String systemID = connParam.getLogin();
        String password = connParam.getPassword();
        SmppBindTransmitter request = new SmppBindTransmitter(systemID, password);
        // The password is kept out of the log line.
        log.info("bind channelId:" + channelId + "," + systemID + ",******");
        return request.encode();
    }

    /**
     * For content that is already split: esm_class 64 sets the SMPP UDHI bit (0x40), telling the
     * peer the bytes begin with a user data header. The coding comes from msgFmt when it is
     * non-empty, else from defaultCoding; a non-numeric msgFmt throws NumberFormatException, and
     * the byte cast keeps only the low 8 bits. A fresh sequence number from SmppIdGenerator
     * becomes the id that the callers use for the Redis key.
     */
    public SubmitMessage buildSubmitBytes(String sourceMdn, String mdn, byte[] content,
            int size, int index, String spid, String msgFmt) {
        int coding = defaultCoding;
        if (msgFmt != null && !"".equals(msgFmt)) {
            coding = Integer.valueOf(msgFmt);
        }

        SubmitMessage submit = new SubmitMessage();
        submit.setSequenceNumber(SmppIdGenerator.nextSequenceNumber());
        submit.setServiceType("");
        submit.setSourceAddr(sourceMdn);
        submit.setDestinationAddr(mdn);
        submit.setEsmClass((byte) 64);
        submit.setDataCoding((byte)coding);
        submit.setMsgContentBytes(content);
        return submit;
    }

 
    /**
     * Text counterpart of buildSubmitBytes: esm_class 0 means no user data header, and the string
     * is set as the message content rather than raw bytes.
     */
    public SubmitMessage buildSubmitText(String sourceMdn, String mdn, String content, String spid, String msgFmt) {
        int coding = defaultCoding;
        if (msgFmt != null && !"".equals(msgFmt)) {
            coding = Integer.valueOf(msgFmt);
        }
        SubmitMessage submit = new SubmitMessage();
        
        submit.setSequenceNumber(SmppIdGenerator.nextSequenceNumber());
        submit.setServiceType("");
        submit.setSourceAddr(sourceMdn);
        submit.setDestinationAddr(mdn);
        submit.setEsmClass((byte) 0);
        submit.setDataCoding((byte)coding);
        submit.setMsgContent(content);
        return submit; 
    }

    /**
     * Encodes and sends in one call. It adjusts the numbers, builds the PDU and takes its sequence
     * number as id, stamps the send time if it is unset, and saves the pending submit under
     * smt_<channelId>_<id> (or writes it to the fail log if saving throws) before writing. If the
     * write returns -1, the request gets result "99", is logged through the submit queue, its
     * Redis entries are removed and the window counter is decremented; on success connFailNum is
     * reset.
     */
    @Override
    public int sendSubmit(SendRequest sendRequest, byte[] conArr, int index) {// 发送Submit的结果是提交是否成功
        int res = -1;// 发送的结果
        String callMdn = sendRequest.getCallMdn();
        String taskId = sendRequest.getTaskId();
        String mdn = sendRequest.getMdn();
        int size = sendRequest.getSize();
        String spid = sendRequest.getSpId();
        long sendTime = sendRequest.getSendTime();
        String id = "";
        String newCallmdn = callMdn;
        // 只拓展的通道，去掉接入号只保留扩展号
        String is_only_expand = this.connParam.getIs_only_expand();
        // Drops the first accessNumber.length() characters without checking that they match.
        // Example: access number 10690 and callMdn 106901234 give 1234; a callMdn no longer than
        // the access number becomes empty.
        if ("1".equals(is_only_expand)) {
            String accessNumber = connParam.getAccessNumber();
            if (accessNumber != null) {
                if (accessNumber.length() >= callMdn.length()) {
                    newCallmdn = "";
                } else {
                    newCallmdn = callMdn.substring(accessNumber.length());
                }
            }
        }
        // Example: 0085212345678 becomes 85212345678 when the list holds this channelId followed
        // by a comma.
        if (!"".equals(guijiChannels) && guijiChannels.contains(channelId+",") && 
            mdn != null && mdn.startsWith("00")){// 某些国际通道需要去掉"00"
            mdn = mdn.substring(2);
        }

        SubmitMessage request = buildSubmitBytes(newCallmdn, mdn, conArr, size, index, spid, sendRequest.getMsgFmt());
        id = String.valueOf(request.getSequenceNumber());
        byte[] buff_in = request.encode();
        
        sendRequest.setSequenceId(id);// 接收到response，按id查找
        // A send time that is already set is kept; only 0 is replaced with the current time.
        if (sendTime == 0) {
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("paId:").append(channelId).append(",taskId:").append(taskId).append(",mdn:").append(mdn)
                .append(",callmdn:").append(callMdn).append(",spId:").append(spid).append(",seqId:").append(id)
                .append(",coding:").append(sendRequest.getMsgFmt()).append(",content:").append(sendRequest.getContent());
        log.info(sb.toString());

        // The same key is rebuilt by sendSubmit(SendRequest, byte[]) from the sequence id stored
        // on the request.
        String key = "smt_" + channelId + "_" + id;
        try {
            CmppConnection.saveSubmitToDatabase(5, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
        } catch (Exception e1) {
            String sendR = JSON.toJSONString(sendRequest);
            log.error(sendR + "_" + e1.getMessage(), e1);
            submitFailWriter.write(sendR);
        }
        // The original callMdn is passed here and only reaches log lines; the PDU already carries
        // newCallmdn.
        res = sendMessage(callMdn, mdn, buff_in, 2, taskId);// 已接收，待通道确认，是否已成功提交
        if (res == -1) {
            sendRequest.setResult("99");

            // msgId is filled with the sequence id before the failure record is written.
            sendRequest.setMsgId(id);
            log.info("=========paId:" + channelId + ",taskId:" + taskId + ",mdn:" +
                    mdn + ",callMdn:" + newCallmdn + ",spId:" + spid+ ",connfailnum:" + connFailNum);
            try {
                waitToWriteSubmitRespQue.writeSubmitLog(sendRequest);
                JedisUtil.del(5,key);
                String reQue = "submit_timeout_" + channelId;
                // Removes this submit's field from the per-channel submit_timeout_ hash as well as
                // its own key.
                JedisUtil.hdel(5, reQue, key);
                // Decrements the shared window counter; an IOException from writeSubmitLog skips
                // this and the Redis cleanup above it.
                windowSizeLock.decrementAndGet();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }else {
            connFailNum = 0;
        }
        return res;
    }

    /**
     * Text version of the sendSubmit above: the same steps, but the PDU comes from buildSubmitText
     * with esm_class 0.
     */
    @Override
    public int sendSubmit(SendRequest sendRequest, String content) {// 发送Submit的结果是提交是否成功
        int res = -1;// 发送的结果
        String callMdn = sendRequest.getCallMdn();
        String mdn = sendRequest.getMdn();
        String taskId = sendRequest.getTaskId();
        long sendTime = sendRequest.getSendTime();
        String spid = sendRequest.getSpId();
        String id = "";
        String newCallmdn = callMdn;
        // 只拓展的通道，去掉接入号只保留扩展号
        String is_only_expand = this.connParam.getIs_only_expand();
        if ("1".equals(is_only_expand)) {
            String accessNumber = connParam.getAccessNumber();
            if (accessNumber != null) {
                if (accessNumber.length() >= callMdn.length()) {
                    newCallmdn = "";
                } else {
                    newCallmdn = callMdn.substring(accessNumber.length());
                }
            }
        }
        if (!"".equals(guijiChannels) && guijiChannels.contains(channelId+",") &&
                mdn != null && mdn.startsWith("00")){// 某些国际通道需要去掉"00"
            mdn = mdn.substring(2);
        }

        SubmitMessage request = buildSubmitText(newCallmdn, mdn, content, spid, sendRequest.getMsgFmt());
        id = String.valueOf(request.getSequenceNumber());
        byte[] buff_in = request.encode();
        
        sendRequest.setSequenceId(id);// 接收到response，按id查找
        if (sendTime == 0) {
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("paId:").append(channelId).append(",taskId:").append(taskId).append(",mdn:").append(mdn)
        .append(",callmdn:").append(callMdn).append(",spId:").append(spid).append(",seqId:").append(id)
        .append(",coding:").append(sendRequest.getMsgFmt()).append(",content:").append(sendRequest.getContent());
        log.info(sb.toString());
        
        String key = "smt_" + channelId + "_" + id;
        try {
            CmppConnection.saveSubmitToDatabase(5, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
        } catch (Exception e1) {
            String sendR = JSON.toJSONString(sendRequest);
            log.error(sendR + "_" + e1.getMessage(), e1);
            submitFailWriter.write(sendR);
        }
        res = sendMessage(callMdn, mdn, buff_in, 2, taskId);// 已接收，待通道确认，是否已成功提交
        if (res == -1) {
            sendRequest.setResult("99");

            sendRequest.setMsgId(id);
            log.info("========paId:" + channelId + ",taskId:" + taskId + ",mdn:" +
                    mdn + ",callMdn:" + newCallmdn + ",spId:" + spid + ",connfailnum:" + connFailNum);
            try {
                waitToWriteSubmitRespQue.writeSubmitLog(sendRequest);
                JedisUtil.del(5,key);
                String reQue = "submit_timeout_" + channelId;
                JedisUtil.hdel(5, reQue, key);
                windowSizeLock.decrementAndGet();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }else {
            connFailNum = 0;
        }
        return res;
    }

    /**
     * First half of a two-step send: it prepares the request as sendSubmit does (numbers, PDU,
     * sequence id, send time), but queues the pending-submit record into the caller's Redis
     * pipeline and returns the encoded bytes without writing them. sendSubmit(SendRequest, byte[])
     * later writes these bytes and rebuilds the same key from the sequence id set here.
     */
    @Override
    public byte[] getsendSubmit(SendRequest sendRequest, byte[] conArr, int index, Pipeline pipeline) {
        String callMdn = sendRequest.getCallMdn();
        String taskId = sendRequest.getTaskId();
        String mdn = sendRequest.getMdn();
        int size = sendRequest.getSize();
        String spid = sendRequest.getSpId();
        long sendTime = sendRequest.getSendTime();
        String id = "";
        String newCallmdn = callMdn;
        // 只拓展的通道，去掉接入号只保留扩展号
        String is_only_expand = this.connParam.getIs_only_expand();
        if ("1".equals(is_only_expand)) {
            String accessNumber = connParam.getAccessNumber();
            if (accessNumber != null) {
                if (accessNumber.length() >= callMdn.length()) {
                    newCallmdn = "";
                } else {
                    newCallmdn = callMdn.substring(accessNumber.length());
                }
            }
        }
        if (!"".equals(guijiChannels) && guijiChannels.contains(channelId+",") &&
                mdn != null && mdn.startsWith("00")){// 某些国际通道需要去掉"00"
            mdn = mdn.substring(2);
        }

        SubmitMessage request = buildSubmitBytes(newCallmdn, mdn, conArr, size, index, spid, sendRequest.getMsgFmt());
        id = String.valueOf(request.getSequenceNumber());
        byte[] buff_in = request.encode();
        
        sendRequest.setSequenceId(id);// 接收到response，按id查找
        if (sendTime == 0) {
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("paId:").append(channelId).append(",taskId:").append(taskId).append(",mdn:").append(mdn)
                .append(",callmdn:").append(callMdn).append(",spId:").append(spid).append(",seqId:").append(id)
                .append(",coding:").append(sendRequest.getMsgFmt()).append(",content:").append(sendRequest.getContent());
        log.info(sb.toString());

        String key = "smt_" + channelId + "_" + id;
        try {
            // Only queued on the pipeline; an error the pipeline raises later does not reach this
            // catch.
            CmppConnection.saveSubmitToPipeline(pipeline, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
        } catch (Exception e) {
            String sendR = JSON.toJSONString(sendRequest);
            log.error(sendR + "_" + e.getMessage(), e);
            submitFailWriter.write(sendR);
        }
        return buff_in;
    }

    /**
     * Text version of the method above, building the PDU with buildSubmitText.
     */
    @Override
    public byte[] getsendSubmit(SendRequest sendRequest, String content, Pipeline pipeline) {
        String callMdn = sendRequest.getCallMdn();
        String mdn = sendRequest.getMdn();
        String taskId = sendRequest.getTaskId();
        long sendTime = sendRequest.getSendTime();
        String spid = sendRequest.getSpId();
        String id = "";
        String newCallmdn = callMdn;
        // 只拓展的通道，去掉接入号只保留扩展号
        String is_only_expand = this.connParam.getIs_only_expand();
        if ("1".equals(is_only_expand)) {
            String accessNumber = connParam.getAccessNumber();
            if (accessNumber != null) {
                if (accessNumber.length() >= callMdn.length()) {
                    newCallmdn = "";
                } else {
                    newCallmdn = callMdn.substring(accessNumber.length());
                }
            }
        }
        if (!"".equals(guijiChannels) && guijiChannels.contains(channelId+",") &&
                mdn != null && mdn.startsWith("00")){// 某些国际通道需要去掉"00"
            mdn = mdn.substring(2);
        }

        SubmitMessage request = buildSubmitText(newCallmdn, mdn, content, spid, sendRequest.getMsgFmt());
        id = String.valueOf(request.getSequenceNumber());
        byte[] buff_in = request.encode();
        
        sendRequest.setSequenceId(id);// 接收到response，按id查找
        if (sendTime == 0) {
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append("paId:").append(channelId).append(",taskId:").append(taskId).append(",mdn:").append(mdn)
                .append(",callmdn:").append(callMdn).append(",spId:").append(spid).append(",seqId:").append(id)
                .append(",coding:").append(sendRequest.getMsgFmt()).append(",content:").append(sendRequest.getContent());
        log.info(sb.toString());

        String key = "smt_" + channelId + "_" + id;
        try {
            CmppConnection.saveSubmitToPipeline(pipeline, key, sendRequest, Integer.valueOf(expired), channelId, windowSizeLock);
        } catch (Exception e) {
            String sendR = JSON.toJSONString(sendRequest);
            log.error(sendR + "_" + e.getMessage(), e);
            submitFailWriter.write(sendR);
        }
        return buff_in;
    }

    /**
     * Second half of the two-step send: it writes bytes already built by getsendSubmit and uses
     * the sequence id that getsendSubmit stored on the request to name the Redis key for the
     * failure cleanup.
     */
    @Override
    public int sendSubmit(SendRequest sendRequest, byte[] buff_in) {// 发送Submit的结果是提交是否成功
        int res = -1;// 发送的结果
        String callMdn = sendRequest.getCallMdn();
        String mdn = sendRequest.getMdn();
        String taskId = sendRequest.getTaskId();
        String spid = sendRequest.getSpId();
        String id = sendRequest.getSequenceId();
        // Here newCallmdn only feeds the failure log line; the bytes already carry the number
        // chosen when they were built.
        String newCallmdn = callMdn;
        // 只拓展的通道，去掉接入号只保留扩展号
        String is_only_expand = this.connParam.getIs_only_expand();
        if ("1".equals(is_only_expand)) {
            String accessNumber = connParam.getAccessNumber();
            if (accessNumber != null) {
                if (accessNumber.length() >= callMdn.length()) {
                    newCallmdn = "";
                } else {
                    newCallmdn = callMdn.substring(accessNumber.length());
                }
            }
        }
        if (!"".equals(guijiChannels) && guijiChannels.contains(channelId+",") &&
                mdn != null && mdn.startsWith("00")){// 某些国际通道需要去掉"00"
            mdn = mdn.substring(2);
        }
        String key = "smt_" + channelId + "_" + id;
        res = sendMessage(callMdn, mdn, buff_in, 2, taskId);// 已接收，待通道确认，是否已成功提交
        if (res == -1) {
            sendRequest.setResult("99");

            sendRequest.setMsgId(id);
            log.info("========paId:" + channelId + ",taskId:" + taskId + ",mdn:" +
                    mdn + ",callMdn:" + newCallmdn + ",spId:" + spid +  ",connfailnum:" + connFailNum);
            try {
                waitToWriteSubmitRespQue.writeSubmitLog(sendRequest);
                JedisUtil.del(5,key);
                String reQue = "submit_timeout_" + channelId;
                JedisUtil.hdel(5, reQue, key);
                windowSizeLock.decrementAndGet();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }else {
            connFailNum = 0;
        }
        return res;
    }

    /**
     * The argument order shifts: sourceMdn goes to sendBytes as accessNum and mdn as mdn, and both
     * are used only in log lines.
     */
    public int sendMessage(String sourceMdn, String mdn, byte[] buff_in, int type, String taskId) {
        return sendBytes(buff_in, false, type, taskId, mdn, sourceMdn);
    }

    public byte[] buildEnquireLinkBytes() {
        return new EnquireLink().encode();
    }

    /**
     * 发送心跳，未收到心跳回复的次数过多时重新连接
     * @return -1：发送失败，0：发送成功
     */
    public int sendHeartbeat() {
        byte[] buff_in = buildEnquireLinkBytes();
        int result = sendBytes(buff_in, true, 3, null, null, null);

        // Counted whether or not the send worked; only onHeartbeatResp or a successful bind resets
        // it. Example: with a limit of 3 and no replies, the third call closes the channel and
        // reconnects.
        this.noHeartbeatNum++;
        // The limit is ChannelConfig.defaultSendSleepTime read as an integer.
        if (noHeartbeatNum >= Integer.valueOf(ChannelConfig.defaultSendSleepTime)) {
            log.info(connName + ",noHeartbeat_num=" + noHeartbeatNum);
            // 关闭原来的channel
            if (channel != null && channel.isOpen()) {
                channel.close();
                connected = false;
                bound = false;
                log.info(connName + ",noHeartbeat_num alarm,channel is close!");
            }

            // connect() does not reset the count; if the new bind fails, the count stays at or
            // above the limit and every later heartbeat reconnects again.
            this.connect();
        }
        return result;
    }

    public String getId() {
        return channelId;
    }

    /**
     * The response bytes are not read; any enquire_link reply clears the miss count.
     */
    public void onHeartbeatResp(byte[] responseByte) {
        this.noHeartbeatNum = 0;
    }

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

    /**
     * Pushes the new parameters to the reply handler and the submit queue, but ip, port, channelId
     * and version keep the values read in the constructor, so a new address needs a new
     * connection.
     */
    @Override
    public void setConnParam(ConnectionParameter connParam) {
        this.connParam = connParam;
        this.waitToWriteReplyRespQue.setAccessNum(connParam.getAccessNumber());
        this.waitToWriteReplyRespQue.setConnParam(connParam);
        this.waitToWriteSubmitRespQue.setConnParam(connParam);
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    /**
     * Changes only the id used from now on; the fail-log writers and queues keep the id they were
     * given at construction.
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public long getLastUseDate() {
        return lastUseDate;
    }

    public void setLastUseDate(long lastUseDate) {
        this.lastUseDate = lastUseDate;
    }

    public int getNoHeartbeatNum() {
        return noHeartbeatNum;
    }

    public void setNoHeartbeatNum(int noHeartbeatNum) {
        this.noHeartbeatNum = noHeartbeatNum;
    }

    public String getVersion() {
        return version;
    }

    public void setWaitToWriteSubmitRespQue(SubmitQueue waitToWriteSubmitRespQue) {
        this.waitToWriteSubmitRespQue = waitToWriteSubmitRespQue;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isStop() {
        return stop;
    }

    /**
     * Setting true stops connect() from opening new channels; it does not close the current one.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void close() {
        this.stop = true;
        log.info(connName + " stop:" + stop);
        try {
            this.bound = false;
            if (connWorker != null) {
                log.info(connName + ",start close connectWork Thread:" + connWorker.getName());
                this.connWorker.close();
                // notify needs the monitor the worker waits on, which is the worker thread object
                // itself.
                synchronized (connWorker) {
                    connWorker.notify();
                }
                log.info(connName + ",end close reconnect Thread:" + connWorker.getName());
            }
            closeChannel();
            // stop stays set, so nothing connects through this group again and its threads can end.
            eventLoop.shutdownGracefully();
            if (waitToWriteReplyRespQue != null) {
                this.waitToWriteReplyRespQue.close();
            }
            if (waitToWriteSubmitRespQue != null) {
                this.waitToWriteSubmitRespQue.close();
            }
            if (waitToWriteReportQue != null) {
                this.waitToWriteReportQue.close();
            }
            log.info(connName + ",socket is close!");
        } catch (Exception e1) {
            log.info(connName + ",socket is close!");
        }
    }

    /**
     * The channel field still points at the closed channel afterwards; connect() checks isOpen
     * before closing it again.
     */
    private void closeChannel() {
        try {
            if (channel != null) {
                try {
                    log.info(connName + ",channel.close() start");
                    channel.close();
                    log.info(connName + ",channel.close() end");
                } catch (Exception ex) {
                    log.error(connName + ",关闭channel出错，reason:" + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            log.error(connName + ",关闭channel出错，reason:" + ex.getMessage());
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    /**
     * Sets the flag only; nothing is opened or closed.
     */
    public void setBind(boolean isBind) {
        this.bound = isBind;
    }

    @Override
    public String getName() {
        return connName;
    }

    public void setName(String name) {
        this.connName = name;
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

    @Override
    public String getLocalAddress() {
        return localAddr;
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

    @Override
    public Object getWindowSizeLock() {
        return getWindowLock();
    }

    /**
     * Reconnect loop: it waits on its own monitor for SmppConstants.TEN_SECONDS_MS or until
     * notified, then calls connect() when the link is not both connected and bound and close() has
     * not been called.
     */
    public class ConnectWorker extends Thread {
        /**
         * Cleared by close(); checked again after each wait, so a stop during the wait skips the
         * connect() that would follow.
         */
        private boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    // connWorker is this same thread object, so holding its monitor lets the
                    // unqualified wait() run and lets the outer close() wake it.
                    synchronized (connWorker) {
                        wait(SmppConstants.TEN_SECONDS_MS);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!(connected && bound)){
                    if (running) {
                        log.info(this.getName() + "ConnectWork:" + connName
                            + ",isConnected:" + connected + ",isBind:" + bound + ",run:" + running);
                        connect();
                    }
                }
            }
            log.info(this.getName() + ",ConnectWork run:" + running);
        }

        /**
         * Does not interrupt or notify; the outer close() sends the notify after calling this.
         */
        public void close() {
            this.running = false;// 停止重连线程
            log.info(this.getName() + ",close ConnectWork");
        }
    }

}
