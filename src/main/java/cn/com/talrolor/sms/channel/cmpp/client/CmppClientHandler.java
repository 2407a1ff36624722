/*
 * Processes each complete CMPP packet that arrives on a client connection. channelRead looks up
 * the CmppConnection stored on the channel, logs backlog sizes and hands the byte array to a
 * shared pool. The pool task parses the header, closes the channel on bad lengths and dispatches
 * on the command id. Connect and heartbeat responses go back to the connection, submit responses
 * and delivered messages are acknowledged or turned into tasks on a second shared pool, and active
 * tests are answered at once. channelInactive marks the connection as down and records its state
 * in Redis.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.cmpp.ActiveTestMessage;
import cn.com.talrolor.sms.channel.cmpp.ActiveTestResp;
import cn.com.talrolor.sms.channel.cmpp.CmppConstants;
import cn.com.talrolor.sms.channel.cmpp.CmppDeliver;
import cn.com.talrolor.sms.channel.cmpp.CmppDeliverResp;
import cn.com.talrolor.sms.channel.cmpp.CmppDeliverRespWide;
import cn.com.talrolor.sms.channel.cmpp.CmppDeliverV3;
import cn.com.talrolor.sms.channel.cmpp.CmppHeader;
import cn.com.talrolor.sms.channel.cmpp.CmppReport;
import cn.com.talrolor.sms.channel.cmpp.CmppSubmitResponse;
import cn.com.talrolor.sms.channel.cmpp.CmppReportV3;
import cn.com.talrolor.sms.channel.cmpp.CmppSubmitResponseV3;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.util.ByteUtil;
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

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cmpp 接收数据处理类
 */
public class CmppClientHandler extends ChannelInboundHandlerAdapter {

    private final static Logger log = LoggerFactory.getLogger(CmppClientHandler.class);
    /**
     * Sets the core size of the parsing pool from config, with 200 when no value is configured.
     */
    private static int submitRespThreadSize = ConfigUtil.getInt("submitRespThread", 200);
    public static LinkedBlockingQueue<Runnable> submitRespQueue = new LinkedBlockingQueue<Runnable>();
    public static NamedThreadFactory submitRespThreadFactory = new NamedThreadFactory("cmpp");
    /**
     * With an unbounded LinkedBlockingQueue the pool never grows past its core size; extra tasks
     * wait in the queue, so the maximum of ten times the core is not reached. The queue is public
     * and static and shared by every channel's handler, and its size is what channelRead logs.
     */
    private static ExecutorService submitRespExecutor = new ThreadPoolExecutor(submitRespThreadSize, submitRespThreadSize * 10,
            0L, TimeUnit.MILLISECONDS,
            submitRespQueue,
            submitRespThreadFactory);
    /**
     * These per-handler minute stamps limit the backlog logs below to one line per minute for each
     * queue. The initializer creates a new handler for each channel, so each channel throttles on
     * its own.
     */
    private long poolLogMinute = 0;
    private long workPoolLogMinute = 0;
    
    public static int workThreadSize = ConfigUtil.getInt("workThreadSize", 200);
    public static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    public static NamedThreadFactory workThreadFactory = new NamedThreadFactory("work");
    /**
     * A second pool built the same way runs SubmitResultTask, ReplyWriteTask and
     * DeliveryReportTask, so that follow-up work does not hold the packet-parsing threads.
     */
    private static ExecutorService workExecutor = new ThreadPoolExecutor(workThreadSize, workThreadSize * 10,
            0L, TimeUnit.MILLISECONDS,
            workQueue,
            workThreadFactory);
    /**
     * FastDateFormat is thread-safe, which matters because report logs format arrival times from
     * many pool threads at once.
     */
    public static FastDateFormat arriveTimeFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        final Object source = msg;
        try {
            // The connection must already be attached under CMPP_CONN_KEY. If it is absent,
            // getChannelId throws and the outer catch only logs the packet.
            final Attribute<CmppConnection> channelAttr = ctx.channel().attr(CmppConnection.CMPP_CONN_KEY);
            final CmppConnection conn = channelAttr.get();
            final String channelId = conn.getChannelId();
            
            if(submitRespQueue.size() >= 2000) {
            	// Dividing milliseconds by 1000 and then by 60 gives a minute index. A backlog of
            	// 2000 or more is logged only when that index differs from the last one logged.
            	long min1 = System.currentTimeMillis() / 1000 / 60;
				if (min1 != poolLogMinute) {
					log.info(channelId + ",cmpp poolsize:" + submitRespQueue.size());
					poolLogMinute = min1;
				}
            }
            
            if(workQueue.size() >= 2000) {
                long workmin1 = System.currentTimeMillis()/1000/60;
                if(workmin1 != workPoolLogMinute) {
                    log.info(channelId + ",work poolsize:" + workQueue.size());
                    workPoolLogMinute = workmin1;
                }
            }
            // Parsing runs on the shared pool, not on the event loop, so packets from one channel
            // can be handled at the same time and in any order.
            submitRespExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    int length = -2;
                    byte[] buff = (byte[]) source;
                    try {
                        long begin = System.currentTimeMillis();
                        if (buff != null && log.isDebugEnabled()) {
                            log.debug(conn.getChannelId() + "," + PduFormatter.format(buff));
                        }
                        CmppHeader header = new CmppHeader();
                        // A header that cannot be parsed closes the channel.
                        int ret = header.parse(buff, buff.length);
                        if (ret < 0) {
                            closeChannel(ctx);
                            return;
                        }
                        long cmd = header.getCommandId().getValue();
                        long l1 = header.getTotalLength().getValue();
                        // The total length is converted to int through its decimal string. A value
                        // above Integer.MAX_VALUE, such as 4294967295, throws
                        // NumberFormatException, which the catch below logs without closing the
                        // channel.
                        length = Integer.valueOf(String.valueOf(l1));
                        // The declared total length must equal the number of bytes actually
                        // received; any difference closes the channel.
                        if (length > buff.length || length < buff.length) {
                            log.info("==================" + channelId + ":cmdLen" + length + ",buff length:" + buff.length);
                            closeChannel(ctx);
                            return;
                        }
                        if (length == 0) {
                            return;
                        }
                        // The upper limit of 500 matches maxFrameLength in CmppChannelInitializer.
                        // Lengths outside 12..500 close the connection.
                        if (length > 500 || length < 12) {
                            log.info("==================" + channelId + ":cmdLen" + length + ",cmdLen is error, close connection");
                            closeChannel(ctx);
                            return;
                        }
                        // cmd is unsigned, so 0x80000001 comes as 2147483649; the int cast gives
                        // the case labels' value.
                        if (log.isDebugEnabled()) {
                            log.debug(conn.getChannelId() + " Recieve message cmd : " + Integer.toHexString((int) cmd) + " size : " + length);
                        }
                        switch ((int) cmd) {
                            // CMPP_CONNECT_RESP
                            case CmppConstants.CONNECT_RESP:
                                conn.onBindResp(buff);
                                break;
                            // CMPP_SUBMIT_RESP
                            case CmppConstants.SUBMIT_RESP: {
                            	String seqId;
                                byte[] msgId;
                                long result;
                                // Version "48" selects the V3 response classes. Both branches
                                // yield the same seqId, msgId and result, so the task below
                                // receives the same values whatever the version.
                                if ("48".equals(conn.getVersion())) {
                					CmppSubmitResponseV3 resp = new CmppSubmitResponseV3();
                                    int r = resp.parse(buff, buff.length);
                                    // A response that fails to parse is dropped, with no task and
                                    // no log line.
                                    if (r < 0) {
                                        break;
                                    }
                                    seqId = String.valueOf(resp.getHeader().getSequenceId().getValue());
                                    msgId = resp.getMsgId();
                                    result = resp.getResult();
                                } else {
                                	CmppSubmitResponse resp = new CmppSubmitResponse();
                                    int r = resp.parse(buff, buff.length);
                                    if (r < 0) {
                                        break;
                                    }
                                    seqId = String.valueOf(resp.getHeader().getSequenceId().getValue());
                                    msgId = resp.getMsgId();
                                    result = resp.getResult();
                                }
                                // The task is queued on workExecutor, so the log line after it can
                                // run before the task does. Its len value is the work backlog at
                                // that moment.
                                workExecutor.execute(new SubmitResultTask(conn,seqId,result,msgId));
                				log.info("seqId:" + seqId + ",msgId:" + ByteUtil.toMsgIdString(msgId) 
                		    			+ ",result:" + result + ",submit,c:" + channelId 
                		    			+ ",len:" + workQueue.size());
                                break;
                            }
                            // CMPP_ACTIVE_TEST_RESP
                            case CmppConstants.ACTIVE_TEST_RESP:
                                conn.onHeartBeatResp(buff);
                                break;
                            // CMPP_DELIVER
                            case 5:
                            	// Both the V3 and the V2 deliver objects are created, but only the
                            	// one matching the connection version is parsed. The report branch
                            	// further down reads the deliver msgId from that same object.
                            	String newSrcMdn = "";
            					CmppDeliverV3 deliver30 = new CmppDeliverV3();
            					CmppDeliver deliver = new CmppDeliver();
            					long seq;
            					String callMdn;
            					long registeredDelivery;
            					byte[] content;
                                if ("48".equals(conn.getVersion())) {
                					deliver30.parse(buff, buff.length);
                					seq = deliver30.getHeader().getSequenceId().getValue();
                    			    callMdn = deliver30.getDestId();
                    			    if(callMdn ==null) {
                    			    	callMdn = "";
                    			    }
                    			    content = deliver30.getMessageContent();
                    			    registeredDelivery = deliver30.getRegisteredDelivery();
                    			    // Registered_Delivery 0 marks an incoming user message. It is
                    			    // acknowledged and passed on as DeliverReply JSON, and the
                    			    // break below leaves the switch, so the report handling is
                    			    // skipped.
                    			    if(registeredDelivery == 0) {
                    			    	String newcallMdn = callMdn;
                    			    	byte [] msgId = deliver30.getMsgId();
                    			    	String msgID = ByteUtil.toMsgIdString(msgId);
                    			    	String srcMdn = deliver30.getSrcTerminalId();
                    			    	long msgFmt = deliver30.getMsgFmt();
                    			    	// A leading "86" is stripped from the sender number, so
                    			    	// "86123" becomes "123"; other numbers pass through
                    			    	// unchanged.
                    			    	if(srcMdn.startsWith("86")){
                                            newSrcMdn = srcMdn.substring(2);
                                        }
                                        else
                                        {
                                            newSrcMdn = srcMdn;
                                        }
                    			    	DeliverReply deliverReply = new DeliverReply(newSrcMdn,content,newcallMdn,msgID,String.valueOf(msgFmt));
                			        	String replyJson = JSON.toJSONString(deliverReply);
                			        	// The acknowledgement echoes the packet's sequence id and
                			        	// msgId with result 0, and it is written before the reply
                			        	// task is queued. Netty hands a writeAndFlush called from
                			        	// a pool thread to the channel's event loop.
                			        	CmppDeliverRespWide response = new CmppDeliverRespWide(seq,msgId,0);
                	                    //发送返回包
                		        	    byte[] buff_in  = response.toBytes();
                		        	    try {
                		                    ctx.writeAndFlush(Unpooled.copiedBuffer(buff_in));
                		        	    } catch (Exception e) {
                		        	    	e.printStackTrace();
                		        	    }
                		        	    // The JSON goes to the connection's reply queue through
                		        	    // ReplyWriteTask on workExecutor. d is the time in
                		        	    // milliseconds since this pool task began.
                		        	    workExecutor.execute(new ReplyWriteTask(conn.getWaitToWriteReplyRespQue(),channelId,replyJson));
                		        	    long duration = System.currentTimeMillis() - begin;
                		        	    log.info(replyJson + ",reply,c:" + channelId + ",d:" + duration + ",len:" + workQueue.size());
                			        	break;
                    				}
                                }
                                else {
                                	// This branch takes the same steps as the V3 one, using
                                	// CmppDeliver and CmppDeliverResp instead of the V3 classes.
                                	deliver.parse(buff, buff.length);
                					seq = deliver.getHeader().getSequenceId().getValue();
                    			    callMdn = deliver.getDestId();
                    			    if(callMdn ==null) {
                    			    	callMdn = "";
                    			    }
                    			    content = deliver.getMessageContent();
                    			    registeredDelivery = deliver.getRegisteredDelivery();
                    			    if(registeredDelivery == 0) {
                    			    	String newcallMdn = callMdn;
                    			    	byte [] msgId = deliver.getMsgId();
                    			    	String msgID = ByteUtil.toMsgIdString(msgId);
                    			    	String srcMdn = deliver.getSrcTerminalId();
                                        long msgFmt = deliver.getMsgFmt();
                                        if(srcMdn.startsWith("86")){
                                            newSrcMdn = srcMdn.substring(2);
                                        }
                                        else
                                        {
                                            newSrcMdn = srcMdn;
                                        }
                    			    	DeliverReply deliverReply = new DeliverReply(newSrcMdn,content,newcallMdn,msgID,String.valueOf(msgFmt));
                			        	String replyJson = JSON.toJSONString(deliverReply);
                			        	CmppDeliverResp response = new CmppDeliverResp(seq,msgId,0);
                	                    //发送返回包
                		        	    byte[] buff_in  = response.toBytes();
                		        	    try {
                		                    ctx.writeAndFlush(Unpooled.copiedBuffer(buff_in));
                		        	    } catch (Exception e) {
                		        	    	e.printStackTrace();
                		        	    }
                		        	    workExecutor.execute(new ReplyWriteTask(conn.getWaitToWriteReplyRespQue(),channelId,replyJson));
                		        	    long duration = System.currentTimeMillis() - begin;
                		        	    log.info(replyJson + ",reply,c:" + channelId + ",d:" + duration + ",len:" + workQueue.size());
                			        	break;
                    				}
                                }                                
            					// Registered_Delivery 1 means the content is itself a status
            					// report, which is parsed again from the content bytes. Any other
            					// value reaches the break with no acknowledgement and no task.
            					if(registeredDelivery == 1){
                        			if ("48".equals(conn.getVersion())) {
                            			CmppReportV3 report = new CmppReportV3();
                            			report.parse(content, content.length);
                        			    byte[] msgId = report.getMsgId();
                        			    // Two msgIds are involved here. The report's msgId, taken
                        			    // from the content, goes to DeliveryReportTask, while the
                        			    // acknowledgement echoes the deliver packet's own msgId.
                        			    byte [] rptmsgId = deliver30.getMsgId();
                        			    String stat = report.getStat();
                        			    String mdn = report.getDestTerminalId();
                        			    // The "86" prefix is stripped from the report's
                        			    // destination number as it is for incoming messages, but
                        			    // here a null number is allowed.
                        			    if(mdn != null && mdn.startsWith("86")){
                        			    	mdn = mdn.substring(2);
                        			    }
                        			    //发送返回包
                        			    CmppDeliverRespWide response = new CmppDeliverRespWide(seq,rptmsgId,0);
                        			    byte[] buff_in  = response.toBytes();
                        			    try {
                        			    	ctx.writeAndFlush(Unpooled.copiedBuffer(buff_in));
                        			    } catch (Exception e) {
                        			    	e.printStackTrace();
                        			    }
                        			    workExecutor.execute(new DeliveryReportTask(conn,mdn,callMdn,msgId,stat));
                        			    
                        				// RESULT is used only in the log line: 0 when the status
                        				// text contains DELIVRD, 1 otherwise. DeliveryReportTask
                        				// receives the raw status.
                        				String result1 = "RESULT=1";
                        			    if(stat.contains("DELIVRD")) {
                        			    	result1 = "RESULT=0";
                        			    }
                        			    log.info("len:" +workQueue.size()+ "~report:MESSAGEID=" + ByteUtil.toMsgIdString(msgId)
                    			        	+ "\tCHANNELID=" + channelId + "\tCALLMDN=" + callMdn
                    			        	+ "\tMDN=" + mdn + "\t" + result1 + "\tARRIVE_TIME=" + arriveTimeFormat.format(System.currentTimeMillis())
                    			        	+ "\tDESC=" + stat);
                                	} else {
                                        // These are the same report steps as above, using the V2
                                        // report and deliver classes.
                                        CmppReport report = new CmppReport();
                                        report.parse(content, content.length);
                                        byte[] msgId = report.getMsgId();
                                        byte [] rptmsgId = deliver.getMsgId();
                                        String stat = report.getStat();
                                        String mdn = report.getDestTerminalId();
                                        if(mdn != null && mdn.startsWith("86")){
                                        	mdn = mdn.substring(2);
                                        }
                                        //发送返回包
                                        CmppDeliverResp response = new CmppDeliverResp(seq,rptmsgId,0);
                                        byte[] buff_in  = response.toBytes();
                                        try {
                                        	ctx.writeAndFlush(Unpooled.copiedBuffer(buff_in));
                                        } catch (Exception e) {
                                        	e.printStackTrace();
                                        }
                                        workExecutor.execute(new DeliveryReportTask(conn,mdn,callMdn,msgId,stat));
                                        
                        				String result1 = "RESULT=1";
                                        if(stat.contains("DELIVRD")) {
                                        	result1 = "RESULT=0";
                                        }
                                        log.info("len:" +workQueue.size()+ "~report:MESSAGEID=" + ByteUtil.toMsgIdString(msgId)
                                        	+ "\tCHANNELID=" + channelId + "\tCALLMDN=" + callMdn
                                        	+ "\tMDN=" + mdn + "\t" + result1 + "\tARRIVE_TIME=" + arriveTimeFormat.format(System.currentTimeMillis())
                                        	+ "\tDESC=" + stat);
                                    }
                        		}                   
                                break;                                
                            // CMPP_ACTIVE_TEST
                            case CmppConstants.ACTIVE_TEST:
                                ActiveTestMessage activeTest = new ActiveTestMessage();
                                activeTest.parse(buff, buff.length);
                                // The active test response reuses the request's sequence id and is
                                // written straight from the pool thread.
                                ActiveTestResp activeResponse = new ActiveTestResp(activeTest.getHeader().getSequenceId().getValue());
                                ctx.writeAndFlush(Unpooled.copiedBuffer(activeResponse.toBytes()));
                                break;
                            // Any other command id is ignored without a reply.
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Failures inside the task are logged with the formatted packet and do not
                        // close the channel.
                        log.error(e.getMessage() + " error pdu:" + PduFormatter.format(buff), e);
                    }
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage() + " error pdu:" + PduFormatter.format((byte[]) source), e);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The superclass call passes the inactive event on to later handlers first. The channel is
        // then closed if it is still open.
        super.channelInactive(ctx);
        Attribute<CmppConnection> channelAttr = ctx.channel().attr(CmppConnection.CMPP_CONN_KEY);
        CmppConnection conn = channelAttr.get();
        if (ctx.channel().isOpen()) {
            ctx.channel().close();
        }
        // A channel that never had a connection attached skips all the state updates.
        if (conn != null) {
            log.info("HeartHandler 掉线了~~~~~~ 开启重连机制,channelId=" + conn.getName() + ",isStop:" + conn.isStop());
            // 设置为未连接状态
            conn.setConnected(false);
            conn.setBind(false);
            // The -1 statuses are written for 120 seconds only when no status is stored yet, so an
            // existing value is never overwritten. The sub-connection key uses the connection
            // name, not the channel id.
            String result = JedisUtil.get("channel_conn_status_"+conn.getChannelId());
            if(result ==null || "".equals(result)) {
            	JedisUtil.setex("channel_conn_status_"+conn.getChannelId(), "-1", 120);
            	JedisUtil.setex("channel_subconn_status_"+conn.getName(), "-1", 120);
            }
            String now = LocalDateTime.now().toString();
            // setnx keeps the first error time recorded. Later disconnects leave the stored
            // timestamp unchanged while the key exists.
            JedisUtil.setnx("channel_conn_error_"+conn.getChannelId(), now);
        }

    }

    public void closeChannel(ChannelHandlerContext ctx) {
        // This is also called from pool threads; Netty runs the close on the channel's event loop.
        ctx.close();
    }
}
