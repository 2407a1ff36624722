/*
 * Parses each inbound SMPP PDU on a shared parsing pool and dispatches it by type. Submit
 * responses, delivery reports and uplink messages become SubmitTask, ReportTask or ReplyTask jobs
 * on a second shared work pool. Enquire-link requests are answered, and heartbeat and bind
 * responses go to the SmppConnection held in the channel attribute. Both pools and their queues
 * are static and shared by every channel, while the log-throttling minute fields belong to each
 * handler instance.
 */
package cn.com.talrolor.sms.channel.smpp.client;

import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.cmpp.client.NamedThreadFactory;
import cn.com.talrolor.sms.channel.cmpp.PduFormatter;
import cn.com.talrolor.sms.channel.smpp.EnquireLink;
import cn.com.talrolor.sms.channel.smpp.EnquireLinkResp;
import cn.com.talrolor.sms.channel.smpp.SmppBaseMessage;
import cn.com.talrolor.sms.channel.smpp.SmppBindTransmitterResp;
import cn.com.talrolor.sms.channel.smpp.SmppDeliverMessage;
import cn.com.talrolor.sms.channel.smpp.SmppDeliverMessageResp;
import cn.com.talrolor.sms.channel.smpp.SmppMessageFactory;
import cn.com.talrolor.sms.channel.smpp.SubmitMessageResp;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.DateUtil;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.Attribute;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmppClientHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(SmppClientHandler.class);
	private static int submitThreadSize = ConfigUtil.getInt("submitRespThread", 100);
	public static LinkedBlockingQueue<Runnable> submitQueue = new LinkedBlockingQueue<Runnable>(); 
	public static NamedThreadFactory submitThreadFactory = new NamedThreadFactory("smpp");
	/**
	 * Both pools have core and maximum size equal to the configured count (default 100) and queue
	 * without a limit, so a backlog grows in memory rather than causing rejections.
	 */
	private static ExecutorService submitExecutor = new ThreadPoolExecutor(submitThreadSize, submitThreadSize, 
			0, TimeUnit.MILLISECONDS,
			submitQueue, 
			submitThreadFactory);
	/**
	 * Minute numbers of the last backlog log line, so a busy queue is reported at most once per
	 * minute per handler.
	 */
	private long lastSubmitPoolLogMinute = 0;
	private long lastWorkPoolLogMinute = 0;
	public static int workThreadSize = ConfigUtil.getInt("workThreadSize", 100);
	public static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(); 
	public static NamedThreadFactory workThreadFactory = new NamedThreadFactory("work");
	private static ExecutorService workExecutor = new ThreadPoolExecutor(workThreadSize, workThreadSize, 
			0, TimeUnit.MILLISECONDS,
			workQueue, 
			workThreadFactory);
	
	/**
	 * Matches key:value pairs whose value is followed by one whitespace character; "id:abc
	 * stat:DELIVRD err:000 " yields id=abc, stat=DELIVRD and err=000, but a last pair with no
	 * trailing space is not matched.
	 */
	private static String reportRegex = "([\\w\\s]+):([\\w-]*\\s)";
	private static Pattern reportPattern = Pattern.compile(reportRegex);
	
	// 上行号码需要加 "00" 前缀的通道列表
	private static String zeroPrefixChannels = ConfigUtil.getString("guiji_channel_qu0", "");
	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object source) throws Exception {
		Attribute<SmppConnection> channelAttr = ctx.channel().attr(SmppConnection.SMPP_CONN_KEY);
		SmppConnection conn = channelAttr.get();
		final String channelId = conn.getChannelId();
		if(submitQueue.size()>=1000){
			// Milliseconds divided by 60000 give a minute number, so the comparison changes once
			// per wall-clock minute.
			long min = System.currentTimeMillis()/1000/60;
			if(min!=lastSubmitPoolLogMinute){
				log.info(channelId+",smpp poolsize:"+submitQueue.size());
				lastSubmitPoolLogMinute = min;
			}
		}
		if(workQueue.size()>=2000){
			long min = System.currentTimeMillis()/1000/60;
			if(min!=lastWorkPoolLogMinute){
				log.info(channelId+",smpp work poolsize:" + workQueue.size());
				lastWorkPoolLogMinute = min;
			}
		}
		// Parsing and replies run on the submit pool, off the event loop; with many threads, PDUs
		// from one channel may be handled in a different order from their arrival.
		submitExecutor.execute(new Runnable() {
			public void run() {
				byte[] buff = (byte[]) source;
				try {
					long begin = System.currentTimeMillis();
					
					SmppBaseMessage baseMsg = SmppMessageFactory.parse(buff);
					// A PDU that cannot be parsed closes the connection instead of being skipped.
					if(baseMsg == null){
						SmppClientHandler.this.closeChannel(ctx);
						return;
					}
					if (baseMsg instanceof SubmitMessageResp) {
						SubmitMessageResp resp = (SubmitMessageResp)baseMsg;
						try{
							String sequenceID =String.valueOf(resp.getSequenceNumber());
							String messageId =resp.getMsgId();
							int result = resp.getCommandStatus();
							SubmitTask submitWorkThread = new SubmitTask(conn,sequenceID,result,messageId);
							workExecutor.execute(submitWorkThread);
							
							log.info("seqId:"+sequenceID+",msgId:"+messageId+",result:"+result+",submit,c:" + channelId+",len:"+ workQueue.size());
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}else if (baseMsg instanceof EnquireLinkResp) {
						conn.onHeartbeatResp(buff);
					}else if (baseMsg instanceof EnquireLink) {
						EnquireLink testmsg = (EnquireLink)baseMsg;
						EnquireLinkResp smppActiveTestMessageResp = new EnquireLinkResp();
						smppActiveTestMessageResp.setSequenceNumber(testmsg.getSequenceNumber());
						
						byte[] active_buff_in = smppActiveTestMessageResp.encode();
						
						ctx.writeAndFlush(Unpooled.copiedBuffer(active_buff_in));
					}else if(baseMsg instanceof SmppDeliverMessage){     //状态报告或上行短信
						SmppDeliverMessage deliver = (SmppDeliverMessage)baseMsg;
						byte esm = deliver.getEsmClass();
						// messageId stays "0" unless a status report supplies an id, and it is the
						// value echoed back in the deliver response.
						String messageId = "0";
						String stat = "";
						String msgContent = deliver.getMsgContent();

						// Empty content still gets a deliver response below, but no task is
						// queued.
						if("".equals(msgContent) || msgContent == null){
							log.debug("msgContent is null!");
						}else if(esm == 0x04){		//状态报告
							Properties props = parseProperties(msgContent);
							String id= props.getProperty("id");
							stat = props.getProperty("stat");
							String doneDate = props.getProperty("doneDate");
							if(!("".equals(id)) && id != null){
								messageId = id;
							}
							String srcMdn = deliver.getSourceAddr();//手机号码
							// A number without a 00 prefix gets one, and a leading 0086 is then
							// removed: 8613800000000 becomes 008613800000000 and then 13800000000,
							// while 441234 becomes 00441234 and stays that way.
							if(srcMdn != null && !srcMdn.startsWith("00")){
								srcMdn = "00"+srcMdn;
							}
							if(srcMdn.startsWith("86")){
								srcMdn = srcMdn.substring(2);
							}else if(srcMdn.startsWith("0086")){
								srcMdn = srcMdn.substring(4);
							}
							String callMdn = deliver.getDestinationAddr();
							// When the regex found no stat, the content is split on spaces, and
							// any part containing id: or stat: is split at its first colon; only
							// stat is read back from that result.
							if(stat == null){
								log.info(callMdn+","+srcMdn+","+messageId+","+msgContent+",report,c:" + channelId+",len:"+ workQueue.size());
								Properties result = new Properties();
								Arrays.stream(msgContent.split(" "))
								.filter(part -> part.contains(":"))
								.forEach(part -> {
											String[] kv = part.split(":", 2);
											if(kv.length>1 && (part.contains("id:") || part.contains("stat:"))){
												String key = kv[0].trim();
												String value = kv[1].trim();
												result.put(key, value);
											}
								});
								stat = result.getProperty("stat");
							}
							
							// RESULT is used only in this log line; ReportTask receives the raw
							// stat, which may still be null.
							String result = "RESULT=1";
							if(stat != null && stat.contains("DELIVRD")){
								result = "RESULT=0";
							}
							log.info("len:"+ workQueue.size()+"~report:MESSAGEID="+messageId+"\tCHANNELID="+channelId+"\tCALLMDN="+callMdn+"\tMDN="+srcMdn +"\t"+result+"\tARRIVE_TIME="+DateUtil.dateFormat.format(System.currentTimeMillis())+"\tDESC="+stat);
							
							ReportTask reportWorkThread = new ReportTask(conn,channelId,srcMdn,callMdn,messageId,stat,"inter");
							workExecutor.execute(reportWorkThread);
						}else{
							String callMdn = deliver.getDestinationAddr();
							String srcMdn = deliver.getSourceAddr();
							String newSrcMdn = "";
							// Uplink numbers only lose a leading 86, and 00 is added only for
							// channels listed in guiji_channel_qu0.
							if(srcMdn.startsWith("86")){
								newSrcMdn = srcMdn.substring(2);
							}else{
								newSrcMdn = srcMdn;
							}
							byte[] msgContentArr = deliver.getBMsgContent();
							int msgFmt = deliver.getDataCoding();	
							// The list is matched by substring on the id followed by a comma, so
							// each entry in the setting needs a trailing comma, e.g. "A1,B2,"
							// matches channel B2.
							if("".equals(zeroPrefixChannels)==false && zeroPrefixChannels.contains(channelId+",") && newSrcMdn != null && !newSrcMdn.startsWith("00")){
								newSrcMdn = "00"+newSrcMdn;
							}
							// The content is passed as raw bytes together with the data coding
							// value, not as decoded text.
							DeliverReply deliverReply = new DeliverReply(newSrcMdn,msgContentArr,
									callMdn,"0",String.valueOf(msgFmt));
							String 	replyJson=JSON.toJSONString(deliverReply);
							ReplyTask replyWorkThread = new ReplyTask(conn.getWaitToWriteReplyRespQue(),channelId,replyJson);
							workExecutor.execute(replyWorkThread);
							long duration = System.currentTimeMillis() - begin;
							log.info(replyJson+ ",reply,c:" + channelId+",d:"+duration+",len:"+ workQueue.size());
						}
						
						//通知运营商已经收到推送
						SmppDeliverMessageResp deliverResp = new SmppDeliverMessageResp();
						// Every deliver PDU, whether report, uplink or empty, is acknowledged with
						// its own sequence number.
						deliverResp.setMsgId(messageId);
						deliverResp.setSequenceNumber(deliver.getSequenceNumber());
						byte[] buff_in = deliverResp.encode();
						try {
							ctx.writeAndFlush(Unpooled.copiedBuffer(buff_in));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(baseMsg instanceof SmppBindTransmitterResp){
						SmppBindTransmitterResp bindResp = (SmppBindTransmitterResp) baseMsg;
						conn.handleBindResp(bindResp);
						
					}
					
				} catch (Exception e) {
					// A failure in parsing or dispatch is logged with a formatted dump of the
					// whole PDU, and the channel stays open.
					log.error(e.getMessage(), e);
					log.error("error pdu:"+ PduFormatter.format(buff));
				}
			}
	
		});
		
	}
	/**
	 * Collects every regex match into Properties, trimming keys and values; a repeated key keeps
	 * its last value.
	 */
	private static Properties parseProperties(String line) {
		Matcher m = reportPattern.matcher(line);
		Properties result = new Properties();
		while(m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key, value);
		}
		return result;
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// Same teardown as HeartbeatHandler: the flags are cleared and the channel is closed, and
		// the exception is not passed on.
		log.error("SMPPClientHandle Exception:"+cause.getMessage(),cause);
		Attribute<SmppConnection> channelAttr = ctx.channel().attr(SmppConnection.SMPP_CONN_KEY);
		SmppConnection conn = channelAttr.get();
        if(conn !=null){
        	log.error("SMPPClientHandle Exception:"+cause.getMessage()+",channelId="+conn.getChannelId());
        	conn.setConnected(false);
        	conn.setBind(false);
        }
        ctx.close();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Repeats HeartbeatHandler's status writes, setting both keys to -1 with an expiry
		// argument of 120.
		super.channelInactive(ctx);
		Attribute<SmppConnection> channelAttr = ctx.channel().attr(SmppConnection.SMPP_CONN_KEY);
		SmppConnection conn = channelAttr.get();
		if (ctx.channel().isOpen()) {
			ctx.channel().close();
		}
		if (conn != null) {
			log.info("SMPPClientHandle 掉线了~~~~~~ 开启重连机制,channelId="
									+ conn.getName());
			conn.setConnected(false);
			conn.setBind(false);
			JedisUtil.setex(
							"channel_conn_status_" + conn.getChannelId(), "-1",
							120);
			JedisUtil.setex(
							"channel_subconn_status_" + conn.getName(), "-1",
							120);
		}
	}
 	/**
 	 * Called from a parsing worker thread when a PDU cannot be parsed, not from the event loop.
 	 */
 	public  void closeChannel(ChannelHandlerContext ctx) {
		ctx.close();
	}
 	private static boolean containsDigit(String str){
		// Returns true if any character is an ASCII digit; the flag is ORed over every character
		// with no early exit, and an empty string gives false.
		boolean flag = false;
		int n = str.length();
		for (int i = 0; i < n; i++) {
			char c = str.charAt(i);
			flag = flag | c == '0'|c == '1' |c == '2' |c == '3' |c == '4' |c == '5' |c == '6' |c == '7' |c == '8' |c == '9';
		}
		return flag;
	}
 	private static boolean containsHexChar(String str){
		// Returns true if any character is 0-9, A-F or a-f; an empty string gives false.
		boolean flag = false;
		for(int i = 0;i < str.length();i++){
			char cc = str.charAt(i);
			if(  cc=='0' ||cc=='1' ||cc=='2'||cc=='3' ||cc=='4' ||cc=='5' ||
					cc=='6' ||cc=='7' ||cc=='8'||cc=='9' ||cc=='A' ||cc=='B' ||
					cc=='C'||cc=='D' ||cc=='E' ||cc=='F' ||
					cc=='a' ||cc=='b' ||cc=='c'||cc=='c' ||cc=='d' ||cc=='e' ||cc=='f')
				
				flag = true;
				
		}
		return flag;
	}
}
