/*
 * Handles one channel's SMS submit traffic in Redis and the message queue. Outgoing requests are
 * pushed as JSON onto per-channel Redis lists. Each gateway submit response is matched to its
 * cached request under the "smt_" key in database 5. A status report that arrived first is checked
 * in database 6, then arrival-timeout tracking is registered or the cache entries are removed.
 * writeSubmitLog counts daily stats, picks a topic for the tab-separated log line built by
 * buildSubmitLog, and writes a failure status report for non-zero results.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.main.SpConfigLoader;
import cn.com.talrolor.sms.channel.mq.MqSenderFactory;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class SubmitQueue {
	
	private static final Logger log = LoggerFactory.getLogger(SubmitQueue.class);
	
	public static String paName=ConfigUtil.getString("pa_name");
	
	public String channelId = ConfigUtil.getString("channelId");
	
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	public static FastDateFormat sendTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public static String expired = ConfigUtil.getString("expired");
	
	public static String writerSubmitFlag = ConfigUtil.getString("writerSubmitFlag");
	/**
	 * Failed log lines for this queue go under the configured fail directory plus "/submit".
	 */
	private static String fail_path =ConfigUtil.getString("fail_path")+"/submit";
	public static int alarmQueueSize  =  ConfigUtil.getInt("alarmquesize", 1000);
	
	private static String destDir = ConfigUtil.getString("ftp.path");
	private FailLogWriter fail_writer =null;
	
	/**
	 * Multiplied by 20 to set the lifetime of the duplicate-response counter, so the default 60
	 * gives 1200.
	 */
	private static Integer repeatCacheTime = ConfigUtil.getInt("repeat_cache_time", 60);
	
	private FailLogWriter submitRespWriter = null;
	
	public static int threadSize= ConfigUtil.getInt("thread_size", 20);	
	
	public static int submitThreadNum = ConfigUtil.getInt("submit_thread_num", 3);
	
	private long sequence=0;
	
	private boolean stop = false;
	
	private boolean isSgip =false;
	
	/**
	 * Shared counter of in-flight submits; each response that parses as JSON decrements it once.
	 */
	private AtomicInteger windowSizeLock;
	private ConnectionParameter connectionParameter;
	
	
	public SubmitQueue(String channelId,String  socketNumStr,boolean isSgip, AtomicInteger windowSizeLock,ConnectionParameter connParam){
		this.channelId=channelId;
		this.isSgip= isSgip;
		this.windowSizeLock=windowSizeLock;
		this.connectionParameter=connParam;
		
		int num = submitThreadNum;
		
		// The first writer keeps raw responses that could not be matched or processed; the second
		// keeps log lines that failed to reach the message queue.
		this.submitRespWriter=new FailLogWriter(destDir+File.separator+"submitresp_fail", "recieveTemp_", "1_"+channelId, "yyyyMMddHHmm");
		this.fail_writer =new FailLogWriter(fail_path, "submit_f_"+channelId, ".txt", "yyyyMMddHHmm");
	}
	
	/**
	 * Returns the new list length from LPUSH on database 0; unlike pushSpeedQueue, Redis errors
	 * propagate to the caller.
	 */
	public long pushProcessQueue(String sendJson) throws Exception{
		return JedisUtil.lpush(0, "process_sms_submit_"+channelId, sendJson);

	}
	
		
	/**
	 * Errors are logged and swallowed, returning 0. With the default alarm size of 1000, a
	 * resulting length of 1001 or more is logged.
	 */
	public long pushSpeedQueue(String sendJson){
		Long mq_size = 0l;
		try {
		    mq_size = JedisUtil.lpush(0, "speed_sms_submit_"+channelId, sendJson);
			if(mq_size>alarmQueueSize){
				SubmitQueue.log.info(channelId+",putQ speed size : "+mq_size);
			}
		} catch (Exception e1) {
			SubmitQueue.log.error(sendJson+"_"+e1.getMessage(), e1);
		}
		return mq_size;
	}
	
	
	/**
	 * Expects JSON with seqId, msgId and result; a null message is ignored, and an unparsable one
	 * is only logged.
	 */
	public void handleSubmitResponse(String msg){
	    if(msg!=null){
	    	SendRequest sendRequest = null;
	    	try{
				JSONObject json=JSONObject.parseObject(msg);
				String seqId= json.getString("seqId");
				String msgID= json.getString("msgId");
				String result= json.getString("result");
				String key ="smt_"+channelId+"_"+seqId;
				try{
					// Decremented before the lookup, so a response frees a window slot even when
					// its request is missing or later processing fails.
					this.windowSizeLock.decrementAndGet();
					sendRequest=(SendRequest) JedisUtil.getObject(5, key);
					if(sendRequest!=null){
						sendRequest.setResult(String.valueOf(result));
						sendRequest.setMsgId(msgID);
						if(!this.isSgip){
							//先检测状态报告是否已经处理过
							String nosubmitresp_key =("nsbmrsp_"+channelId+"_"+msgID)+sendRequest.getMdn();
							String report_msg = JedisUtil.get(6, nosubmitresp_key);
							// A non-empty cached report means the status report came before this
							// response, so it is written now with arriveTimeOut "1" instead of
							// waiting.
							if(report_msg!=null&&!"".equals(report_msg)){
								//已经被处理
								sendRequest.setArriveTimeOut("1");	
								DeliverReport deliverReport = JSONObject.parseObject(report_msg, DeliverReport.class);
								DeliverReportProcessor.writeReport(sendRequest, deliverReport);
							}else{
								// Only a result of "0" is tracked: the request is stored under
								// "arv_" in database 6 for the configured expiry, and the
								// arrive_timeout_ hash maps that key to the send time.
								if("0".equals(result)){
									String arrive_key =("arv_"+channelId+"_"+msgID);
									JedisUtil.setObject(6, arrive_key, sendRequest, Integer.valueOf(SubmitQueue.expired));
									JedisUtil.hset(5, ("arrive_timeout_")+channelId, arrive_key, String.valueOf(sendRequest.getSendTime()));
								}
							}
						}
		
						// Content bytes are dropped before logging; buildSubmitLog reads the text
						// content instead.
						sendRequest.setContentByte(null);
						
						this.writeSubmitLog(sendRequest);
					}else{
						SubmitQueue.log.info("msg:"+msg+",not find msg.");
						this.submitRespWriter.write(msg);
					}
				}catch(Exception e1){
					SubmitQueue.log.error(msg+"_"+e1.getMessage(), e1);
					this.submitRespWriter.write(msg);
				}
		
				try{
					//删除submit缓存key
					if(!this.isSgip || sendRequest == null){
						SubmitQueue.deleteSubmitKey(5, key,this.channelId);
						return;
					}else{
						//网关
						if(!"0".equals(result)){
							//错误码失败
							SubmitQueue.deleteSubmitKey(5, key,this.channelId);
							return;
						}else{
							StringBuffer sb = new StringBuffer();
							sb.append("rs_").append(this.channelId).append("_").append(msgID);
							String repeatId = sb.toString();
							// The "rs_" counter filters repeated responses for one msgId: the
							// first gets 1 and continues, later ones exceed 1 and return early.
							// Each call resets the expiry.
							Long flag = JedisUtil.incr(5, repeatId);
							
							JedisUtil.expire(5, repeatId, SubmitQueue.repeatCacheTime*20);
							if(flag<=1){									
							  String sgip_key = "sgip_"+this.channelId+"_"+msgID;
								// A value of 1 registers the arrival timeout with the send time
								// and sets the counter's expiry. A value of 2 or more deletes both
								// the counter and the "smt_" key.
								long incr_value = JedisUtil.incr(5, sgip_key);
								if(incr_value==1){
									String arrive_key =("arv_"+this.channelId+"_"+msgID);
							        JedisUtil.hset(5, ("arrive_timeout_")+this.channelId, arrive_key, String.valueOf((sendRequest.getSendTime())));
							        JedisUtil.expire(5, sgip_key, Integer.valueOf(SubmitQueue.expired));
								}
								if(incr_value>=2){
								  JedisUtil.del(5, sgip_key);
								  JedisUtil.del(5, key);
								}										
							}else{
								SubmitQueue.log.info(repeatId+" is repeat");
								sb=null;return;
							}	
						    // Only the timeout hash entry is removed here; the "smt_" key stays
						    // unless the counter reached 2.
						    JedisUtil.hdel(5, "submit_timeout_"+channelId, key);
						}
					}
				}catch(Exception e1){
					SubmitQueue.log.error("SubmitResp_"+msg+"_"+e1.getMessage(),e1);
				}
			}catch(Exception e1){
				SubmitQueue.log.error("SubmitResp_"+msg+"_"+e1.getMessage(),e1);
			}
		}
	}
	
	/**
	 * Returns false for a null or empty key. Otherwise it pipelines the key delete and the
	 * timeout-hash delete, which are sent together on sync. Redis errors propagate, but the
	 * finally block still closes the pipeline and returns the connection.
	 */
	public static boolean deleteSubmitKey(int database,String key,String channelId) throws Exception{
		if(StringUtil.isNullOrEmpty(key)){
			return false;
		}
		Jedis jedis=null;
		Pipeline pipeline = null;
		try {
			jedis = JedisUtil.getJedis(database);
			pipeline = jedis.pipelined();
			pipeline.del(key);
			pipeline.hdel("submit_timeout_"+channelId, key);
			pipeline.sync();
			return true;
		} finally{
			if(pipeline != null){
				pipeline.close();
			}
			if(jedis != null){
				JedisUtil.closeJedis(database, jedis);
			}
		}
	}
	
	public void writeSubmitLog(SendRequest sendRequest) throws IOException{

		String res= sendRequest.getResult();
		String msgId= sendRequest.getMsgId();
		// A non-numeric result throws here, before any stat or log is written;
		// handleSubmitResponse catches it.
		int result= Integer.valueOf(String.valueOf(res));
		String callMdn= sendRequest.getCallMdn();
		//发送号码
		String mdn= sendRequest.getMdn();
		String spId = sendRequest.getSpId();
		String mgs = this.buildSubmitLog(sendRequest);
		try {
			if (result==0) {
				// Daily counters keyed by date and channel, for example
				// "stat_<yyyyMMdd>_submitresp_succ_<channelId>".
				String key = "stat_" + SubmitQueue.sdf.format(new Date())
						+ "_submitresp_succ_"+this.channelId ;
				JedisUtil.incr(key);
			}else {
				String key = "stat_" + SubmitQueue.sdf.format(new Date())
						+ "_submitresp_fail_"+this.channelId ;
				JedisUtil.incr(key);
			}
			//发往不同mq
			Map<String, String> spInfo = SpConfigLoader.getInstance().getSpMap().get(String.valueOf(spId));
			// Topic precedence, lowest to highest: the default topic, the "arrive" resend variant,
			// SP overrides, then the international source. For example, sp_type "2" with
			// again_send "arrive" gives sms_submit_yx_as. A source starting with "inter" still
			// overrides that to inter_submit.
			String topic = "sms_submit";

			String again_send = sendRequest.getAgain_send();
			if ("arrive".equals(again_send)) {
				topic = "sms_submit_as";
			}
			if (spInfo != null){
				String no_insert_sp = ConfigUtil.getStringOrDefault("no_insert_sp", "");
				// The config value is split on commas and each part must equal the spId exactly;
				// no trimming is done.
				if(no_insert_sp != null && !"".equals(no_insert_sp) && Arrays.asList(no_insert_sp.split(",")).contains(spId)){
					topic = "sms_submit_hl";
				} else {
					String sp_type = spInfo.get("sp_type");
					if("2".equals(sp_type)){
						topic = "sms_submit_yx";
						if ("arrive".equals(again_send)) {
							topic = "sms_submit_yx_as";
						}
					} else if ("3".equals(sp_type)) {
						topic = "sms_submit_hl";
					}
				}
			}

			//国际业务
			if(sendRequest.getSource()!=null && sendRequest.getSource().startsWith("inter")){
				topic = "inter_submit";
			}
			boolean send_result = MqSenderFactory.getSender().sendToTopic(mgs, topic, "submit");
			// A failed send or an exception writes the line to the fail file; neither stops the
			// failure report below.
			if(!send_result){
				SubmitQueue.log.info("send_result:"+send_result+","+topic+":"+mgs);
				this.fail_writer.write(mgs);
			}
		} catch (Exception e1) {
			SubmitQueue.log.error("writesubmit_"+mgs+"_" + e1.getMessage(), e1);
			this.fail_writer.write(mgs);
		}
		
		// Any non-zero result also produces a failure status report, even when the log line was
		// sent. Result 8 gives "submitFail:8", and 99 gives "connErr".
		if(result!=0){
			//发送失败时，生成失败状态报告
			SubmitQueue.log.info("write submit fail:"+msgId);
			sendRequest.setArriveTimeOut("1");	
			String stat_desc = "submitFail:"+result;
			if(result == 99){
				stat_desc = "connErr";
			}
			DeliverReport deliverReport = new DeliverReport(0, mdn, callMdn, msgId, stat_desc);
			DeliverReportProcessor.writeReport(sendRequest, deliverReport);
		}
	}
	
	//关闭这个队列
	public void close() {
		this.stop=true;
	}


	
	/**
	 * 匹配日志
	 */
	public static String buildSubmitLog(SendRequest sendRequest) {
		// Fields are written as KEY=value separated by tabs; the optional fields appear only when
		// non-empty.
		StringBuffer buffer = new StringBuffer();
		buffer.append("IP=");
		buffer.append(InitAndUpdateConnection.getConnectionIP(sendRequest.getChannelId()));
		buffer.append("\t");
		buffer.append("TASKID=");
		buffer.append(sendRequest.getTaskId());
		buffer.append("\t");
		buffer.append("MESSAGEID=");
		String msgId = sendRequest.getMsgId() == null ? ""
				: (sendRequest.getMsgId());
		buffer.append(msgId);
		buffer.append("\t");
		buffer.append("SEQUENCENO=");
		buffer.append(sendRequest.getSequenceId());
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(sendRequest.getSize());
		buffer.append("\t");
		buffer.append("MDN=");
		buffer.append(sendRequest.getMdn());
		buffer.append("\t");
		buffer.append("NUM=");
		buffer.append(sendRequest.getNum());
		buffer.append("\t");
		buffer.append("RESULT=");
		if ("0".equals(sendRequest.getResult())) {
			buffer.append(sendRequest.getResult());
			buffer.append("\t");
			buffer.append("DESC=");
			buffer.append(ConfigUtil.getString("succ"));
		} else {
			// Codes 99, 97, 98, 95 and 94 are logged as RESULT=0 with the success description.
			// Other non-zero codes keep their value with the fail description, so "97" yields
			// RESULT=0 while "8" yields RESULT=8.
			if("99".equals(sendRequest.getResult())||"97".equals(sendRequest.getResult())||"98".equals(sendRequest.getResult())||"95".equals(sendRequest.getResult())||"94".equals(sendRequest.getResult())){
				buffer.append("0");
			}else{
				buffer.append(sendRequest.getResult());
			}
			buffer.append("\t");
			buffer.append("DESC=");
			if ("99".equals(sendRequest.getResult())) {
				buffer.append(ConfigUtil.getString("succ"));
			}else if("97".equals(sendRequest.getResult())){
				buffer.append(ConfigUtil.getString("succ"));
			}else if("98".equals(sendRequest.getResult())){
				buffer.append(ConfigUtil.getString("succ"));
			}else if("95".equals(sendRequest.getResult())){
				buffer.append(ConfigUtil.getString("succ"));
			}else if("94".equals(sendRequest.getResult())){
				buffer.append(ConfigUtil.getString("succ"));
			}else {
				buffer.append(ConfigUtil.getString("fail"));
			}
		}

		buffer.append("\t");
		buffer.append("CALLMDN=");
		buffer.append(sendRequest.getCallMdn());
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());
		buffer.append("\t");
		buffer.append("UID=");
		buffer.append(sendRequest.getUserId());
		buffer.append("\t");
		buffer.append("CMPPCALL=");
		buffer.append(sendRequest.getCmppCall());
		buffer.append("\t");
		buffer.append("APITYPE=");
		buffer.append(sendRequest.getApiType());
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// A send time of zero or less is replaced with the current time.
		if(sendRequest.getSendTime()>0l){
			buffer.append(SubmitQueue.sendTimeFormat
					.format(new Date(sendRequest.getSendTime())));
		} else{
			buffer.append(SubmitQueue.sendTimeFormat.format(new Date()));
		}
		buffer.append("\t");
		buffer.append("CHANNELID=");
		buffer.append(sendRequest.getChannelId());

		String sn = sendRequest.getSn();
		if(sn != null && !"".equals(sn)){
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		
		String source = sendRequest.getSource();
		if(source != null && !"".equals(source)){
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		
		String again_send = sendRequest.getAgain_send();
		if(again_send != null && !"".equals(again_send)){
			buffer.append("\t");
			buffer.append("AGAIN_SEND=");
			buffer.append(again_send);
		}

		String price = sendRequest.getPrice();
		if(price != null && !"".equals(price)){
			buffer.append("\t");
			buffer.append("PRICE=");
			buffer.append(price);
		}
		
		String extend = sendRequest.getExtend();
		if(extend != null && !"".equals(extend)){
			buffer.append("\t");
			buffer.append("STAT_DESC=");
			buffer.append(extend);
		}

		String gid = sendRequest.getGid();
		// A group id adds a DYNCKEY field holding a JSON object with FCID and GID.
		if(gid != null && !"".equals(gid)){
			buffer.append("\t");
			JSONObject json = new JSONObject();
			json.put("FCID", sendRequest.getFcid());
			json.put("GID", gid);
			buffer.append("DYNCKEY="+json.toJSONString());
		}
		// CONTENT is written last, so the remaining text can be read to the end of the line.
		buffer.append("\t");
		
		buffer.append("CONTENT=");
		String content = sendRequest.getContent();
		//添加前缀
		String sign = sendRequest.getSign();
		// A non-empty sign is prefixed to the content before escaping.
		if(sign!=null && !"".equals(sign)){
			content=(sign)+content;
		}
		// "\r\n" is replaced first with two form feeds so its "\n" is not matched again. Lone line
		// breaks become one form feed and tabs become spaces, which keeps the record on one line
		// with intact field separators.
		buffer.append(content.replaceAll("\r\n", "\f\f").replaceAll("\n",
				"\f").replaceAll("\r", "\f").replaceAll("\t", " "));
		return buffer.toString();
	}
	
	public void setConnParam(ConnectionParameter connParam){
		this.connectionParameter = connParam;
	}

}
