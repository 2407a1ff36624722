/*
 * Maintains one SGIP client session for a channel over Netty. It opens a TCP connection, writes a
 * Bind, waits up to 5 seconds for handleBindResp to report the result, and then sends Submit PDUs
 * built from SendRequest objects. Each submit gets an id made from its SGIP sequence number and is
 * stored through CmppConnection under smt_<channelId>_<id>; on a failed write it is logged with
 * result 99 and removed from Redis database 5. The connected and bind flags are read and written
 * by sendBytes, reconnect, handleBindResp, close and the ConnectWork thread, and reconnect is
 * synchronized so only one attempt runs at a time. Link status is also published to Redis keys and
 * to ConnStatusStore.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import cn.com.talrolor.sms.channel.bo.Connection;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.cmpp.client.CmppConnection;
import cn.com.talrolor.sms.channel.queue.DeliverReportProcessor;
import cn.com.talrolor.sms.channel.queue.ReplyHandler;
import cn.com.talrolor.sms.channel.queue.SubmitQueue;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.sgip.BindRequest;
import cn.com.talrolor.sms.channel.sgip.BindResponse;
import cn.com.talrolor.sms.channel.sgip.SequenceGenerator;
import cn.com.talrolor.sms.channel.sgip.Submit;
import cn.com.talrolor.sms.channel.sgip.Unbind;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.ConnStatusStore;
import cn.com.talrolor.sms.channel.util.ErrorConstants;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;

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

import redis.clients.jedis.Pipeline;

public class SgipConnection implements Connection {
    private static final Logger log = LoggerFactory.getLogger(SgipConnection.class);
    
    /**
     * Read once when the class loads. expired is parsed with Integer.valueOf on every submit, so a
     * missing or non-numeric value makes each store call throw inside its try block; that only
     * logs and appends to the submit-fail file, and the PDU is still built and sent.
     */
    public static String localPath = ConfigUtil.getProperty("local.path"); 
    public static String expired = ConfigUtil.getProperty("expired");
    
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
    
    /**
     * Formats connTime as a 14-digit yyyyMMddHHmmss stamp, taken at each successful TCP connect.
     */
    private static FastDateFormat sdf1 = FastDateFormat.getInstance("yyyyMMddHHmmss");
    
    /**
     * connected means a TCP channel is open and bind means the gateway accepted the Bind;
     * sendBytes needs both for every type except 1.
     */
    private boolean connected = false;
    private boolean bind = false;
    private String ip;
    private int port;
    private String localAddress;
    /**
     * Counter passed in by the creator and possibly shared with other objects given the same
     * instance; reconnect resets it to 0 and every failed submit write decrements it.
     */
    private AtomicInteger windowSizeLock;
    private String connTime;
    
    /**
     * This configuration value is replaced by connParam.getChannelId() in the constructor.
     */
    private String channelId = ConfigUtil.getProperty("channelId");
    
    /**
     * Set false just before the Bind is written and true by handleBindResp. reconnect checks it
     * after its wait rather than relying on the wakeup alone, so a response that lands before the
     * wait begins still counts, though the wait then runs its full 5 seconds.
     */
    private boolean bindResponded;
    private boolean idle = true;
    private SubmitQueue submitRespQue;  //提交短信sgip的submit响应队列
    private DeliverReportProcessor reportQue; //接收到状态报告队列
    private ReplyHandler replyRespQue;  //接收到上行队列
    private FailLogWriter submitRespWriter = null;
    private Channel channel;
    private ConnectionParameter connParam;
    private ConnectWork connectWork;
    /**
     * Monitor on which reconnect waits for the Bind response and handleBindResp calls notify.
     */
    private Object bindLock = new Object();
    
    /**
     * reconnect stores this connection on each new Netty channel under this key, so code holding
     * only the channel can reach the connection.
     */
    public static final AttributeKey<SgipConnection> CONN_ATTR_KEY = AttributeKey.valueOf("sgip_conn");
    private ConnStatusStore connStatusStore = new ConnStatusStore();
    
    private SequenceGenerator sgipSequenceGen;

    /**
     * Four NIO threads created per connection object and shut down only in close().
     */
    private EventLoopGroup eventLoopGroup = new NioEventLoopGroup(4);
    private Bootstrap bootstrap = null;
    private String name;
    /**
     * Exposed through the Connection interface; this class only stores and returns these two
     * values.
     */
    public AtomicInteger atmi = new AtomicInteger();
    public long lastsendsecond = 0;
    private int index;
    
    /**
     * Write-buffer watermarks: 524288 bytes low and 1048576 bytes high. Netty marks the channel
     * unwritable once queued bytes pass the high mark and writable again below the low mark.
     */
    private static final int writeBufferSmallBytes = 1024 * 512;
    private static final int writeBufferLargeBytes = 1024 * 1024;
    
    private Date lastUseDate = new Date();
    
    /**
     * Set only by close(); once true, reconnect no longer opens a socket.
     */
    private boolean stop=false;

	private FailLogWriter submitFailWriter=null;
    /**
     * Builds the reply, report and submit queues and the two fail-log writers first, then makes
     * one connection attempt, then starts ConnectWork. A failed first attempt does not throw; it
     * leaves connected false, and ConnectWork retries every 5 seconds. Only NumberFormatException
     * is caught here.
     */
    public SgipConnection(ConnectionParameter connParam, String name, SequenceGenerator sgipSequenceGen, 
    		AtomicInteger windowSizeLock, int index) {
        try {
            this.connParam = connParam;
            this.sgipSequenceGen = sgipSequenceGen;
            this.channelId = connParam.getChannelId();
            this.ip = connParam.getIp();
            this.port = connParam.getPort();
            this.name = name;
            this.index = index;
            this.windowSizeLock = windowSizeLock;

        	//发送日志实例化
    		this.submitFailWriter = new FailLogWriter(localPath+File.separator+"submit_fail", "recieveTemp_", "_"+this.channelId, "yyyyMMddHHmm");
    		
            this.replyRespQue = new ReplyHandler(this.channelId, connParam.getAccessNumber(), connParam);
            this.reportQue = new DeliverReportProcessor(this.channelId, connParam.getSocketNum(), true);
            this.submitRespQue = new SubmitQueue(this.channelId, connParam.getSocketNum(), true, this.windowSizeLock, this.connParam);
            
        	//发送回执日志实例化
    		this.submitRespWriter = new FailLogWriter(localPath+File.separator+"submitresp_fail", "recieveTemp_", "_"+this.channelId, "yyyyMMddHHmm");
            
            // Runs on the constructing thread and can block for about 10 seconds: up to 5 for the
            // TCP connect timeout plus up to 5 waiting for the Bind response.
            initAndConnect(); 
            
            // Started only after the first attempt, so the two never race during construction.
            connectWork = this.new ConnectWork();
            connectWork.setName("connwork-"+this.channelId);
            connectWork.start();
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
    }
    
    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
        log.info("setConnected=" + isConnected);
    }

    @Override
    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean isBind) {
        this.bind = isBind;
        log.info("isBind=" + isBind);
    }

    /**
     * Decodes the gateway's Bind response, updates bind and the published status, and wakes the
     * thread blocked in reconnect.
     */
    public void handleBindResp(byte[] responseByte) {
        BindResponse response = new BindResponse();
        
        // A null array does nothing, not even the notify, so reconnect waits its full 5 seconds
        // and records a bind timeout.
        if(responseByte != null) {
            int sz = response.decode(responseByte, responseByte.length);
            long result = response.getResult();
            log.info("Connection channelId:" + name + " BindResp["+sz+"] result:" + result);
            // Result 0 is success: both Redis status keys are deleted so the channel no longer
            // shows as failed.
            if(0 == result) {
                this.bind = true;
                connStatusStore.markAvailable(this.channelId);
                JedisUtil.del("channel_conn_status_"+this.channelId);
                JedisUtil.del("channel_conn_error_"+this.channelId);
            } else {
                this.bind = false;
                connStatusStore.markUnavailable(this.channelId);
                // Keeps the gateway's result code for 300 seconds. setnx keeps the time of the
                // first error until a later successful bind deletes the key.
                JedisUtil.setex("channel_conn_status_"+this.channelId, result+"", 5 * 60);
                
                String now = LocalDateTime.now().toString();
                JedisUtil.setnx("channel_conn_error_"+this.channelId, now);
                // A refused bind closes the socket, so the next reconnect starts from a fresh
                // channel.
                if(this.channel!=null) {
                  channel.close(); 
                  this.connected=false;
                }
            }
            // The flag is set before notify so reconnect sees it as soon as its wait ends.
            this.bindResponded = true;
            synchronized(bindLock){
                this.bindLock.notify();
            }
        }
    }

    /**
     * type 1 is the Bind and 2 a submit; any other value is logged as an active socket write.
     * Returns 0 once the buffer is handed to writeAndFlush, which is asynchronous, so 0 does not
     * mean the gateway received it. Returns -1 when no usable connection can be obtained or the
     * write throws.
     */
    private int sendBytes(byte[] sendMessage, boolean isHeartBeat, int type, String taskId, String mdn, String accessNum) {
        // Bind needs only a connection; every other type also needs bind. Example: connected=true,
        // bind=false, type=2 fails this test. Because reconnect returns early only when both flags
        // are true, it closes this channel and opens a new one.
        if(!this.connected || !(type == 1 || this.bind)) {
            log.info("重新连接！ channel id:" + this.channelId + ",isConnected:" + this.connected + ",isBind:" + this.bind + ",type:" + type);
            reconnect();
            if(!this.connected || !(type == 1 || this.bind)) {
                log.info("再次连接失败！ " + this.channelId);
                return -1;
            }else {
                log.info("连接成功，激活! " + this.channelId);
            }
        }
        
        int result = -1;
        try {
            this.lastUseDate = new Date();
            // When queued bytes exceed the 1 MiB high-water mark, the write waits one second and
            // is then made whether or not the buffer has drained.
            if(channel.isWritable()) {
                channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));
            } else {
                Thread.sleep(1000);
                channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage));
            }
            // Set right after the write, so an exception from the logging below reaches the catch
            // with result 0 and is still reported as a success.
            result = 0;
            if(log.isDebugEnabled()) {
                log.debug(channelId + ":" + PduFormatter.format(sendMessage));
            }
            if(type==1){
                log.info(this.channelId+" bind socket end");
            }else if(type==2){
                StringBuffer sb =new StringBuffer();
                sb.append(this.name).append(",taskId:").append(taskId)
                .append(",mdn:").append(mdn)
                .append(",acNum:").append(accessNum)
                .append(" socket end ");
                log.info(sb.toString()+this.localAddress+",isOpen:"+channel.isOpen()+",isActive:"+channel.isActive()+",isRegistered:"+channel.isRegistered()+",isWritable:"+channel.isWritable());
            }else{
                log.info(" active socket end");
            }
            return result;
        } catch (Exception e) {
            log.info(this.channelId + ":" + PduFormatter.format(sendMessage));//打印发送不成功的日志
            log.error(this.channelId + "_" + e.getMessage(),e);
            if(result==0) {
            	return result;
            }
            // Only a failed write marks the link down; the next send or ConnectWork then
            // reconnects.
            this.connected=false;
            if (type == 2) {
                log.error(this.channelId + "|"+ErrorConstants.SEND_ERROR+"|send task:"+taskId+",mdn:"+mdn+",accessNum:"+accessNum+" fail ! "+e);
                log.info("再次连接失败！ " + this.channelId);
                return -1;
            } else {
                return -1;
            }
        }
    }
    
    /**
     * Bind type 1 with the login and password from connParam; the sequence number comes from the
     * shared generator.
     */
    public byte[] buildBindPdu() {
        String systemID = connParam.getLogin(); 
        String password = connParam.getPassword();
        log.info("bind channelId:"+this.channelId+","+systemID);
        BindRequest request = new BindRequest(1, systemID, password, "", this.sgipSequenceGen);
        
        return request.encode();
    }
    
    /**
     * The charge number is the sgip.send.chargeNumber property, falling back to connParam's fee
     * terminal id. A null or empty fee type becomes 0, and any other value must parse as an
     * integer or Integer.valueOf throws NumberFormatException. A null service type becomes an
     * empty string.
     */
    public Submit newSubmitRequest(String sourceMdn, String mdn, byte[] content, int size, int index, String spid) {
        int coding = 8;
        return new Submit(sourceMdn, ConfigUtil.getPropertyOrDefault("sgip.send.chargeNumber",connParam.getFeeTerminalId()), mdn, connParam.getCorpId(), 
                (connParam.getServiceType()==null?"":connParam.getServiceType()), Integer.valueOf(connParam.getFeeType()!=null&&!"".equals(connParam.getFeeType())?connParam.getFeeType():"0"), connParam.getFee(), 
                "0", 0, 2, 
                0, null, null, 1, 0, 1, coding, 
                0, content, null, sgipSequenceGen);
    }
    

    /**
     * Same fields as newSubmitRequest, except that the flag before coding is 0 and the content is
     * a String.
     */
    public Submit newSubmitRequestText(String sourceMdn, String mdn, String content, String spid) {
        int coding = 8;
        return new Submit(sourceMdn, ConfigUtil.getPropertyOrDefault("sgip.send.chargeNumber",connParam.getFeeTerminalId()), mdn, connParam.getCorpId(), 
                (connParam.getServiceType()==null?"":connParam.getServiceType()), Integer.valueOf(connParam.getFeeType()!=null&&!"".equals(connParam.getFeeType())?connParam.getFeeType():"0"), connParam.getFee(), 
                "0", 0, 2, 
                0, null, null, 1, 0, 0, coding, 
                0, content, null, sgipSequenceGen);
    }
    
    /**
     * Unlike the other two builders, the charge number comes straight from the property with no
     * fallback, and the coding is supplied by the caller.
     */
    public Submit newSubmitRequestCoded(String sourceMdn, String mdn, String content, String spid, int coding) {
        return new Submit(sourceMdn, ConfigUtil.getProperty("sgip.send.chargeNumber"), mdn, connParam.getCorpId(), 
                (connParam.getServiceType()==null?"":connParam.getServiceType()), Integer.valueOf(connParam.getFeeType()!=null&&!"".equals(connParam.getFeeType())?connParam.getFeeType():"0"), connParam.getFee(), 
                "0", 0, 2, 
                0, null, null, 1, 0, 0, coding, 
                0, content, null, sgipSequenceGen);
    }
    
    
    /**
     * First half of a two-step send. It builds the Submit, sets the request's sequence id and send
     * time, queues the record on the caller's pipeline and returns the encoded PDU without writing
     * it. sendSubmit(SendRequest, byte[]) later writes those bytes and reads the sequence id set
     * here, so it must run after this method.
     */
    @Override
    public byte[] getsendSubmit(SendRequest sendRequest, byte[] conArr, int index, Pipeline pipeline) {
        String callMdn=sendRequest.getCallMdn();
        String mdn=sendRequest.getMdn();
        int size =sendRequest.getSize();
        String spid =sendRequest.getSpId();
        long sendTime=sendRequest.getSendTime();
        Submit request = newSubmitRequest(callMdn, mdn, conArr, size, index, spid);
        // the id is the three parts of the SGIP sequence number joined together
        long sqe1=request.getHeader().getSequenceId1().getValue();
        long sqe2=request.getHeader().getSequenceId2().getValue();
        long sqe3=request.getHeader().getSequenceId3().getValue();
        // The parts are joined as decimal strings with no separator. Example: 3001234567,
        // 1020123045 and 17 give 3001234567102012304517.
        String id=String.valueOf(sqe1)+String.valueOf(sqe2)+String.valueOf(sqe3);
        sendRequest.setSequenceId(id);
        // A send time already set by the caller is kept; 0 means unset.
        if(sendTime==0l){
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        // The request goes through JSON so contentByte can be dropped from the copy that is logged
        // or written to the fail file; the request object itself keeps it.
        JSONObject json=JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
        json.remove("contentByte");
        String sendR=json.toJSONString();
        log.info(sendR);
        String key="smt_"+this.channelId+"_"+id;
        try {
            // A store failure is logged and appended to the submit-fail file, and the encoded PDU
            // is still returned for sending.
            CmppConnection.saveSubmitToPipeline(pipeline, key, sendRequest, Integer.valueOf(expired), channelId, this.windowSizeLock);
        } catch (Exception e) {
        	log.error(sendR + "_" + e.getMessage(),e);
        	submitFailWriter.append(sendR);
        }
        return request.encode();
    }
    
    @Override
    public int sendSubmit(SendRequest sendRequest, byte[] buff_in) {
        String callMdn=sendRequest.getCallMdn();
        String mdn=sendRequest.getMdn();
        String taskId=sendRequest.getTaskId();
        String spid =sendRequest.getSpId();
        String id=sendRequest.getSequenceId();
        int res = -1;
        String key="smt_"+this.channelId+"_"+id;
        res = sendPdu(callMdn, mdn, buff_in, 2, taskId);
        if(res==-1){
            sendRequest.setResult("99");
            sendRequest.setMsgId(id);
            try {
                // writeSubmitLog runs first; if it throws IOException, the Redis deletes and the
                // decrement after it are skipped.
                this.submitRespQue.writeSubmitLog(sendRequest);
                JedisUtil.del(5, key);
                JedisUtil.hdel(5,"submit_timeout_"+channelId, key);
                windowSizeLock.decrementAndGet();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    
    @Override
    public int sendSubmit(SendRequest sendRequest,byte[] conArr,int index){
        int res=-1;
        String callMdn=sendRequest.getCallMdn();
        String taskId=sendRequest.getTaskId();
        String mdn=sendRequest.getMdn();
        int size =sendRequest.getSize();
        String spid =sendRequest.getSpId();
        long sendTime=sendRequest.getSendTime();
        Submit request = newSubmitRequest(callMdn, mdn, conArr, size, index, spid);
        
        long sqe1=request.getHeader().getSequenceId1().getValue();
        long sqe2=request.getHeader().getSequenceId2().getValue();
        long sqe3=request.getHeader().getSequenceId3().getValue();
        String id=String.valueOf(sqe1)+String.valueOf(sqe2)+String.valueOf(sqe3);
        sendRequest.setSequenceId(id);
        sendRequest.setMsgId(id);
        if(sendTime==0l){
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        JSONObject json=JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
        json.remove("contentByte");
        String sendR=json.toJSONString();
        log.info(sendR);
        String key="smt_"+this.channelId+"_"+id;
        try {
            CmppConnection.saveSubmitToDatabase(5, key, sendRequest, Integer.valueOf(expired), channelId,this.windowSizeLock);
        } catch (Exception e) {
        	log.error(sendR + "_" + e.getMessage(),e);
        	submitFailWriter.append(sendR);
        }
        // The store is attempted before the write, so the smt_ key is written before the PDU is
        // handed to the channel.
        res= sendPdu(callMdn, mdn, request.encode(), 2, taskId);
        if(res==-1){
            sendRequest.setResult("99");
            sendRequest.setMsgId(id);
            try {
                this.submitRespQue.writeSubmitLog(sendRequest);
                JedisUtil.del(5, key);
                JedisUtil.hdel(5,"submit_timeout_"+channelId, key);
                windowSizeLock.decrementAndGet();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    
    @Override
    public int sendSubmit(SendRequest sendRequest, String content) {
        int res =-1;
        String callMdn=sendRequest.getCallMdn();
        String mdn=sendRequest.getMdn();
        String taskId=sendRequest.getTaskId();
        long sendTime=sendRequest.getSendTime();
        String spid =sendRequest.getSpId();
        Submit request = newSubmitRequestText(callMdn, mdn, content, spid);
        long sqe1=request.getHeader().getSequenceId1().getValue();
        long sqe2=request.getHeader().getSequenceId2().getValue();
        long sqe3=request.getHeader().getSequenceId3().getValue();
        String id=String.valueOf(sqe1)+String.valueOf(sqe2)+String.valueOf(sqe3);
        sendRequest.setSequenceId(id);
        if(sendTime==0l){
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        JSONObject json=JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
        json.remove("contentByte");
        String sendR=json.toJSONString();
        log.info(sendR);
        String key="smt_"+this.channelId+"_"+id;
        try {
            CmppConnection.saveSubmitToDatabase(5, key, sendRequest, Integer.valueOf(expired), channelId,this.windowSizeLock);
        } catch (Exception e) {
        	log.error(sendR + "_" + e.getMessage(),e);
        	submitFailWriter.append(sendR);
        }
        res= sendPdu(callMdn, mdn, request.encode(), 2, taskId);
        if(res==-1){
            sendRequest.setResult("99");
            sendRequest.setMsgId(id);
            try {
                this.submitRespQue.writeSubmitLog(sendRequest);
                JedisUtil.del(5, key);
                JedisUtil.hdel(5,"submit_timeout_"+channelId, key);
                windowSizeLock.decrementAndGet();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    @Override
    public byte[] getsendSubmit(SendRequest sendRequest, String content, Pipeline pipeline) {
        String callMdn=sendRequest.getCallMdn();
        String mdn=sendRequest.getMdn();
        String taskId=sendRequest.getTaskId();
        long sendTime=sendRequest.getSendTime();
        String spid =sendRequest.getSpId();
        Submit request = newSubmitRequestText(callMdn, mdn, content, spid);
        long sqe1=request.getHeader().getSequenceId1().getValue();
        long sqe2=request.getHeader().getSequenceId2().getValue();
        long sqe3=request.getHeader().getSequenceId3().getValue();
        String id=String.valueOf(sqe1)+String.valueOf(sqe2)+String.valueOf(sqe3);
        sendRequest.setSequenceId(id);
        if(sendTime==0l){
            sendRequest.setSendTime(System.currentTimeMillis());
        }
        JSONObject json=JSONObject.parseObject(JSONObject.toJSONString(sendRequest));
        json.remove("contentByte");
        String sendR=json.toJSONString();
        log.info(sendR);
        String key="smt_"+this.channelId+"_"+id;
        try {
            CmppConnection.saveSubmitToPipeline(pipeline, key, sendRequest, Integer.valueOf(expired), channelId, this.windowSizeLock);
        } catch (Exception e) {
        	log.error(sendR + "_" + e.getMessage(),e);
        	submitFailWriter.append(sendR);
        }
        return request.encode();
    }
    
    /**
     * sourceMdn fills the accessNum slot of sendBytes, which uses it only in the submit log line.
     */
    public int sendPdu(String sourceMdn, String mdn, byte[] buff_in,int type,String taskId) {
        return sendBytes(buff_in, false, type, taskId, mdn, sourceMdn);
    }

    public boolean isIdle() {
        return idle;
    }

    public void setIdle(boolean isIdle) {
        this.idle = isIdle;
    }
    
    public String channelIdText(){
        return channelId;
    }

    /**
     * Updated by sendBytes before each write attempt, including attempts that then fail.
     */
    public Date getLastUseDate() {
        return lastUseDate;
    }

    public void setLastUseDate(Date lastUseDate) {
        this.lastUseDate = lastUseDate;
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

    @Override
    public void setConnParam(ConnectionParameter connParam) {
        this.connParam = connParam;
        this.replyRespQue.setAccessNum(connParam.getAccessNumber());
        this.replyRespQue.setConnParam(connParam);
        this.submitRespQue.setConnParam(connParam);
    }

    @Override
    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    @Override
    public void close() {
        // Set first, so a reconnect that starts on another thread after this point does not open a
        // new socket.
        this.stop=true;
        log.info(this.name+",sgipconnetc stop:"+this.stop);
        try {
            this.bind = false;
            log.info(this.name+",start close connectWork Thread:"+connectWork.getName());
            if(connectWork!=null){
                // The notify wakes ConnectWork from its 5-second wait, so it sees stop and exits
                // without waiting out the timeout.
                connectWork.close();
                synchronized(this.connectWork){
                    connectWork.notify();
                }
                log.info(this.name+",end close reconnect Thread:"+connectWork.getName());
            }
            if(this.replyRespQue != null) {
                this.replyRespQue.close();
            }
            if(this.submitRespQue != null) {
                this.submitRespQue.close();
            }
            if(this.reportQue != null) {
                this.reportQue.close();
            }
            
            // The channel closes after the queues; then the event loop threads are released, and
            // no later connect on this object can succeed.
            closeChannel();
            // close() ends this connection for good (stop is set), so its event loop threads go too.
            eventLoopGroup.shutdownGracefully();
            log.info(this.name+",socket is close!");
        }catch(Exception e1) {
            log.info(this.name+",socket is close!");
        }
    }

    /**
     * Any exception from closing is logged and swallowed, so close() goes on to shut down the
     * event loop.
     */
    private void closeChannel() {
        try {
            if(channel != null) {
                try {
                    log.info(this.name+",channel.close() start");
                    channel.close();
                    log.info(this.name+",channel.close() end");
                }catch(Exception ex) {
                    log.error(this.name+",关闭channel出错，reason:"+ex.getMessage());
                }
            }
        }catch(Exception ex) {
            log.error(this.name+",关闭channel出错，reason:"+ex.getMessage());
        }
    }
    /**
     * Synchronized, so the ConnectWork thread and sending threads never run two attempts at once;
     * a caller arriving during an attempt waits, then usually returns early on the flag check.
     */
    public synchronized void reconnect() {
        try {
            if(this.connected && this.bind) {
                return;
            }
            // A channel that is open but not bound is closed and replaced rather than reused.
            if(this.channel != null && this.channel.isOpen()) {
                this.channel.close();
                this.connected=false;
                this.bind=false;
                log.info(channelId+",channel is close!");
            }
            if(!this.stop){
                log.info(channelId+",bootstrap.connect:"+ip+":"+port);
                // sync() blocks until the connect finishes; a failure or the 5-second connect
                // timeout throws into the catch below, which clears both flags.
                channel = this.bootstrap.connect(ip, port).sync().channel();
                channel.attr(SgipConnection.CONN_ATTR_KEY).set(this);
                this.connected=true;
                localAddress =  channel.localAddress().toString();
                if(localAddress!=null && localAddress.startsWith("/")){
                	localAddress=localAddress.substring(1);
                }
                // A new session starts with the window counter at zero.
                this.windowSizeLock.set(0);
                connTime= sdf1.format(System.currentTimeMillis());
                log.info(this.name +",Send Bind:,"+localAddress);
                bindResponded = false;
                // The Bind is written straight to the channel; bind is still false here.
                channel.writeAndFlush(Unpooled.copiedBuffer(buildBindPdu()));
                log.info(this.channelId+",Send Bind Finish");
            
                long b=System.currentTimeMillis();
                synchronized(bindLock){
                    // Waits at most 5 seconds; the notify from handleBindResp ends the wait early.
                    bindLock.wait(5 * 1000); 
                }
                long d=(System.currentTimeMillis() - b)/1000;
                log.info(this.channelId+", Bind time:"+d);
                // No response in time: the status key is set to -1 for 300 seconds and the channel
                // is marked unavailable. bind stays false, so ConnectWork tries again on its next
                // pass.
                if(!this.bindResponded){
                    log.info(this.channelId+",等待bindresp超时...:"+ip+":"+port);
                    JedisUtil.setex("channel_conn_status_"+this.channelId, "-1", 5 * 60);
                    
                    String now = LocalDateTime.now().toString();
                    JedisUtil.setnx("channel_conn_error_"+this.channelId, now);
                    this.connStatusStore.markUnavailable(this.channelId);
                }
            }
            
        }catch(Exception ex) {
            log.info(this.channelId+",尝试重连失败...:"+ip+":"+port+"_"+ex.getMessage());
            JedisUtil.setex("channel_conn_status_"+this.channelId, "-1", 5 * 60);
            
            String now = LocalDateTime.now().toString();
            JedisUtil.setnx("channel_conn_error_"+this.channelId, now);
            this.connStatusStore.markUnavailable(this.channelId);
            this.connected=false;
            this.bind=false;
        }
    }

    /**
     * Creates the Bootstrap once; later reconnects reuse it and only repeat the connect and bind
     * steps.
     */
    public void initAndConnect() {
        try {
            if(bootstrap==null){
                bootstrap = new Bootstrap();
                bootstrap.option(ChannelOption.TCP_NODELAY, true);
                // Each new channel is set up by SgipChannelInitializer and runs on this
                // connection's four-thread group.
                bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class).
                handler(new LoggingHandler(LogLevel.INFO)).
                handler(new SgipChannelInitializer());
                // The 5-second connect timeout is what bounds the sync() call in reconnect.
                bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000); //超时时间5s
                bootstrap.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, writeBufferLargeBytes);
                bootstrap.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, writeBufferSmallBytes);
            }
            
            reconnect();
            if(this.connected) {
                log.info("Build Connection success channelId: " + this.channelId);
            }else {
                log.info("Build Connection fail channelId: " + this.channelId );
            }
        }catch(Exception e1) {
            e1.printStackTrace();
            log.info("连接失败...:"+ip+":"+port+" / "+channelId);
            JedisUtil.setex("channel_conn_status_"+this.channelId, "-1", 5 * 60);
            
            String now = LocalDateTime.now().toString();
            JedisUtil.setnx("channel_conn_error_"+this.channelId, now);
            this.connStatusStore.markUnavailable(this.channelId);
        }
    }

    public FailLogWriter getSubmitRespWriter() {
        return submitRespWriter;
    }

    public void setSubmitRespWriter(FailLogWriter submitRespWriter) {
        this.submitRespWriter = submitRespWriter;
    }
    
    @Override
    public void setWork(WaitToSendQue.PoolWorker work) {
    }
    
    /**
     * Writes an Unbind straight to the channel without the checks in sendBytes and always returns
     * 0; the connected and bind flags are left unchanged.
     */
    public int sendUnbind() {
        Unbind request = new Unbind();
        
        channel.writeAndFlush(Unpooled.copiedBuffer(request.encode()));
        return 0;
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
     * Returns the same AtomicInteger as getWindowLock, typed as Object for the interface.
     */
    @Override
    public Object getWindowSizeLock() {
        return this.getWindowLock();
    }

    /**
     * Background retry loop. Every 5 seconds, or sooner when notified, it calls reconnect if the
     * connection is not both connected and bound.
     */
    public class ConnectWork extends Thread{
        private boolean stop = false;

        @Override
        public void run() {
            while(!stop){
                try {
                    // Waits on the ConnectWork instance itself, the same object
                    // SgipConnection.close notifies, so the wait ends early on close and otherwise
                    // after 5 seconds.
                    synchronized(SgipConnection.this.connectWork) {
                        wait(5*1000);
                    }
                }catch(InterruptedException e) {
                    // An interrupt is only printed; the loop continues and ends only when stop is
                    // set.
                    e.printStackTrace();
                }
                // Checked after each wait, so a close during the wait ends the loop without a
                // further reconnect.
                if((SgipConnection.this.connected && SgipConnection.this.bind) || stop) {
                    continue;
                }
                log.info("sgip ConnectWork:"+SgipConnection.this.name+",isConnected:"+SgipConnection.this.connected+",isBind:"+SgipConnection.this.bind + ",stop:"+stop);
                SgipConnection.this.reconnect();
            }
        }

        /**
         * Only sets the flag. The thread exits after its current wait ends, immediately if it is
         * also notified.
         */
        public void close() {
            this.stop = true;
        }
    }

}
