/*
 * Turns channel status reports, which arrive as JSON strings, into tab-separated key=value receipt
 * lines and publishes them to MQ topics. onDeliverReport parses a report and drops repeats using a
 * Redis counter. It then looks up the stored send request in Redis: database 5 under an smt_ key
 * for SGIP, database 6 under an arv_ key otherwise. With a request, it removes the tracking keys
 * and calls writeReport, which builds the full line through buildReportLine. Without one, it parks
 * the raw report in Redis and sends the shorter buildArriveLog line. Both paths bump daily success
 * or failure counters and, for phone-pool channels, record or reset failures of the calling
 * number.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.DeliverReport;
import cn.com.talrolor.sms.channel.bo.SendRequest;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.main.LoopMdnManager;
import cn.com.talrolor.sms.channel.main.PhonePoolChannelLoader;
import cn.com.talrolor.sms.channel.main.SpConfigLoader;
import cn.com.talrolor.sms.channel.mq.MqSenderFactory;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * 处理通道的状态报告, 生成回执记录并写入mq
 */
public class DeliverReportProcessor {
    private static final Logger log = LoggerFactory.getLogger(DeliverReportProcessor.class);

    /**
     * Overwritten by the constructor. It is used for the arrive_timeout_ hash name and by
     * buildArriveLog, while onDeliverReport builds most keys from its channelIdReport argument
     * instead.
     */
    public String channelId = ConfigUtil.getProperty("channelId");

    /**
     * Builds the day part of the stat_ counter keys, so the success and failure counts roll over
     * to a new key each calendar day.
     */
    public static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");

    private static String failPath = ConfigUtil.getProperty("fail_path")+"/arrive";
    /**
     * Receives every receipt line that MQ refused or that threw while sending, in daily files
     * named with the arrive_f_ prefix and .txt suffix under fail_path/arrive.
     */
    private static FailLogWriter failWriter = new FailLogWriter(failPath, "arrive_f_", ".txt", "yyyyMMdd");

    public static int alarmQueueSize = ConfigUtil.getInt("alarmquesize", 2000);

    public static String ftpPath = ConfigUtil.getProperty("ftp.path");

    public static String reportWriterFlag = ConfigUtil.getProperty("writerReportFlag");

    public static FastDateFormat arriveTimeFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Read as a string and parsed with Integer.valueOf on every SGIP report, so it must hold an
     * integer whenever isSgip is true, or onDeliverReport throws NumberFormatException.
     */
    public static String expired = ConfigUtil.getProperty("expired");
    /**
     * Seconds. The TTL is re-set on every increment, so a report that keeps repeating stays
     * suppressed for this long after its latest copy, not its first.
     */
    private static Integer repeatCacheTime = ConfigUtil.getInt("repeat_cache_time", 1800);//回执重复时间，默认30分钟
    /**
     * Seconds that a report with no matching send request is kept under its nsbmrsp_ key.
     */
    private static Integer noSubmitRspWaitTime = ConfigUtil.getInt("no_submit_rsp_wait", 120);//没有提交响应时等待回执的时间

    //触发的消费线程的线程池
    public static int reportThreadNum = ConfigUtil.getInt("report_thread_num", 2);
    public static int threadSize = ConfigUtil.getInt("thread_size", 150);

    private long sequence = 0;
    /**
     * Selects the SGIP lookup: send request in database 5 under smt_, plus an sgip_ counter,
     * instead of the arv_ key in database 6.
     */
    private boolean isSgip = false;

    /**
     * Fallback list of phone-pool channels, used only when the loader has no phonepool_channelid
     * entry. With the empty default, split yields one empty string, so no non-empty channel id
     * matches.
     */
    private static String channelIdLoopMdn = ConfigUtil.getPropertyOrDefault("channelid_loopmdn", "");//需要轮训的通道
    private static LoopMdnManager channelLoopMdnHandler = LoopMdnManager.getInstance();
    private boolean stop = false;

    public DeliverReportProcessor(String channelId, String socketNumStr, boolean isSgip) {
        this.channelId = channelId;
        this.isSgip = isSgip;
    }

    /**
     * The channel_callmdn value from the sp config is passed to buildReportLine. Only "1" lets the
     * report's own calling number replace the one stored with the request.
     */
    public static void writeReport(SendRequest sendRequest, DeliverReport deliverReport) {
        String spId = sendRequest.getSpId();
        Map<String, String> spInfo = SpConfigLoader.getInstance().getSpMap().get(String.valueOf(spId));
        String channelCallmdn = "0";
        if(spInfo != null && !spInfo.isEmpty()){
            channelCallmdn = spInfo.getOrDefault("channel_callmdn", "0");
        }
        String topic = "sms_report";
        String mgs = buildReportLine(sendRequest, deliverReport, channelCallmdn);
        try {
            //根据sp配置选择回执的topic
            if(spInfo != null) {
                // Read from config on every call. Example: spId "100" with no_insert_sp "100,200"
                // goes to sms_report_hl even when sp_type is "2". A source starting with "inter"
                // still overrides any of these choices.
                String no_insert_sp = ConfigUtil.getPropertyOrDefault("no_insert_sp", "");
                if(no_insert_sp != null && !"".equals(no_insert_sp) && Arrays.asList(no_insert_sp.split(",")).contains(spId)) {
                    topic = "sms_report_hl";
                }else {
                    String sp_type = spInfo.get("sp_type");
                    if("2".equals(sp_type)){
                        topic = "sms_report_yx";
                    }else if("3".equals(sp_type)){
                        topic = "sms_report_hl";
                    }
                }
            }
            if(sendRequest.getSource() != null && sendRequest.getSource().startsWith("inter")) {
                topic = "inter_report";
            }
            boolean send_result = MqSenderFactory.getSender().sendToTopic(mgs, topic, "report");
            // A false return or a throw writes the line to the local fail file.
            if(!send_result) {
                //MQ发送失败, 本地写文件
                failWriter.writeLine(mgs);
            }

        } catch (Exception e) {
            log.error("writereport_" + mgs + "_" + e.getMessage(), e);
            failWriter.writeLine(mgs);
        }
    }

    /**
     * 停止该回执通道
     */
    public void close(){
        stop = true;
    }

    /**
     * Does nothing for a null msg or for JSON that fails to parse, apart from logging the parse
     * error. Redis and MQ failures outside writeReport propagate to the caller.
     */
    public void onDeliverReport(String msg, String channelIdReport) throws Exception {
        if(msg != null) {
            DeliverReport deliverReport = null;
            try {
                deliverReport = JSONObject.parseObject(msg, DeliverReport.class);
            } catch (Exception e) {
                log.error("parserreport_"+msg+"_"+e.getMessage(), e);
            }
            if(deliverReport != null) {
                String msgID = deliverReport.getMessageId();
                String stat = deliverReport.getStat();
                String mdn = deliverReport.getDestMdn();
                String callMdn = deliverReport.getCallMdn();
                StringBuffer sb = new StringBuffer();
                sb.append("rp_").append(channelIdReport).append("_").append(msgID).append("_").append(mdn);
                String repeatId = sb.toString();
                // Deduplication key, for example rp_<channel>_<msgId>_<mdn>. The first copy gets 1
                // and continues, and any copy within repeatCacheTime gets 2 or more and returns
                // early. An empty key yields 0, which also continues.
                Long flag = incrWithExpire(6, repeatId,repeatCacheTime);
                if(flag > 1) {
                    log.info(repeatId+" is repeat");
                    sb = null;
                    return ;
                }
                String arrive_key = "arv_" + channelIdReport +"_"+ msgID;
                SendRequest sendRequest = null;
                long incr_value = 0;
                String submit_key = "smt_" + channelIdReport +"_"+ msgID;
                String sgip_key = "sgip_" + channelIdReport +"_"+ msgID;
                // The sgip_ counter is incremented on every non-repeated SGIP report for this
                // message id. For non-SGIP channels incr_value stays 0.
                if(isSgip) {
                    sendRequest = (SendRequest) JedisUtil.getObject(5, submit_key);
                    incr_value = incrWithExpire(5, sgip_key, Integer.valueOf(expired));
                } else {
                    sendRequest = (SendRequest) JedisUtil.getObject(6, arrive_key);
                }
                // No stored request was found. The report is kept for noSubmitRspWaitTime seconds
                // under a key whose msgID and mdn are joined without a separator, and a line built
                // only from the report is sent.
                if(sendRequest == null) {
                    log.info("mdn: "+mdn+", cId: "+channelIdReport+", callMdn: "+callMdn+", msgID: "+msgID+", stat: "+stat);
                    String nosubmitresp_key = "nsbmrsp_"+channelIdReport+"_"+msgID+mdn;
                    JedisUtil.setex(6, nosubmitresp_key, msg, noSubmitRspWaitTime);
                    String s = buildArriveLog(deliverReport);
                    String topic = "sms_report";
                    if(deliverReport.getSource() != null && deliverReport.getSource().startsWith("inter")) {
                        topic = "inter_report";
                    }
                    MqSenderFactory.getSender().sendToTopic(s,topic,"report");
                    if("DELIVRD".equals(stat)){
                        String key = "stat_"+dateFormat.format(new Date())+"_report_succ_"+channelIdReport;
                        JedisUtil.incr(key);
                    }else{
                        String key = "stat_"+dateFormat.format(new Date())+"_report_fail_"+channelIdReport;
                        JedisUtil.incr(key);
                    }
                }else {
                    //更新网关的主叫号码
                    if (callMdn == null || "".equals(callMdn)) {
                        callMdn = sendRequest.getCallMdn();
                    }
                    if(!this.isSgip) {
                        //先删除hash中的key, 如果删除了此key的话, 在此设置isArrTimeOut为true
                        Long hdel = JedisUtil.hdel(5,"arrive_timeout_" + channelId, arrive_key);
                        if(hdel == 1) {
                            sendRequest.setArriveTimeOut("1");
                        }
                    }
                    if(this.isSgip) {
                        //计数大于1, 根据回执删除
                        if(incr_value >= 2) {
                            //rsp到达
                            JedisUtil.del(5, sgip_key);
                            //rpt到达
                            JedisUtil.del(5, submit_key);
                            //下面为了在删除时候标记超时的情况, 所以采用这种方式
                            String submit_sgip_key = "arv_" + channelId +"_"+ msgID;
                            // Builds the hash field from this.channelId rather than
                            // channelIdReport, matching the hash name.
                            Long hdel = JedisUtil.hdel(5,"arrive_timeout_" + channelId,submit_sgip_key);
                            if(hdel == 1) {
                                sendRequest.setArriveTimeOut("1");
                            }
                        }
                    }else {
                        // Removing the arv_ record means any later copy of this report that gets
                        // past deduplication takes the no-request branch.
                        JedisUtil.del(6, arrive_key);
                    }
                    // Must follow the HDEL checks above, because buildReportLine reads the
                    // arriveTimeOut value they may set.
                    writeReport(sendRequest, deliverReport);
                    callMdn = sendRequest.getCallMdn();
                    // Counter keys have the form stat_<yyyyMMdd>_report_succ_<channel> or
                    // _report_fail_<channel>. Any stat other than DELIVRD, including null, counts
                    // as a failure.
                    if("DELIVRD".equals(stat)){
                        String key = "stat_"+dateFormat.format(new Date())+"_report_succ_"+channelIdReport;
                        JedisUtil.incr(key);
                    }else{
                        String key = "stat_"+dateFormat.format(new Date())+"_report_fail_"+channelIdReport;
                        JedisUtil.incr(key);
                    }
                }
                // Runs for both branches. Here callMdn is the report's own value when no request
                // was found, and the request's value otherwise.
                List<String> phonepool_channels = PhonePoolChannelLoader.getInstance().getPhonePoolChannelMap().get("phonepool_channelid");
                if(phonepool_channels == null || phonepool_channels.size() <=0 ){
                    phonepool_channels = Arrays.asList(channelIdLoopMdn.split(","));
                }
                if(phonepool_channels != null && phonepool_channels.contains(channelIdReport)){
                    //在手机池上记录mdn失败次数
                    if(!"DELIVRD".equals(stat)) {
                        channelLoopMdnHandler.recordFailure(callMdn);
                    }else {
                        channelLoopMdnHandler.resetFailure(callMdn);
                    }
                }
            }
        }
    }
    /**
     * 自增key并设置过期时间, 返回自增后的值
     */
    public static Long incrWithExpire(int database,final String key,int cacheTime) throws Exception{
        // A null or empty key returns 0 without touching Redis. Callers that test for more than 1
        // therefore treat it as a first occurrence.
        if(StringUtil.isNullOrEmpty(key)){
            return 0L;
        }
        Jedis jedis = null;
        Pipeline pipeline =null;
        try {
            jedis = JedisUtil.getJedis(database);
            pipeline = jedis.pipelined();
            // INCR and EXPIRE go in one pipeline. The Response holds a value only after sync(), so
            // rsp.get() must come after it.
            Response<Long> rsp = pipeline.incr(key);
            pipeline.expire(key, cacheTime);
            pipeline.sync();

            return rsp.get();
        } finally {
            // The pipeline is closed before the connection goes back through JedisUtil.closeJedis,
            // and both run even when Redis throws.
            if (pipeline != null) {
                pipeline.close();
            }
            if (jedis != null) {
                JedisUtil.closeJedis(database, jedis);
            }
        }
    }
    /**
     * Fields come in a fixed order. SN, SOURCE, AGAIN_SEND, UID, PRICE, ARRIVETIMEOUT, DYNCKEY and
     * CONTENT appear only when non-empty. The other values are always appended, and
     * StringBuffer.append writes a null as the text "null".
     */
    public static String buildReportLine(SendRequest sendRequest, DeliverReport report, String channelFlag) {

        StringBuffer buff = new StringBuffer();
        buff.append("IP=");
        buff.append(InitAndUpdateConnection.getConnectionIP(sendRequest.getChannelId()));
        buff.append("\t");

        String spid = sendRequest.getSpId();

        buff.append("SPID=");
        buff.append(spid);
        buff.append("\t");

        String msgId = report.getMessageId() == null ? "" : report.getMessageId();
        buff.append("MESSAGEID=");
        buff.append(msgId);
        buff.append("\t");

        buff.append("CHANNELID=");
        buff.append(sendRequest.getChannelId());
        buff.append("\t");

        String reportCallMdn = report.getCallMdn();
        // Example: with channelFlag "1" and a report callMdn of "10690001", CALLMDN=10690001. With
        // any other flag, or with a blank report callMdn, the request's callMdn is used.
        if("1".equals(channelFlag) && StringUtils.isNotBlank(reportCallMdn)){
            buff.append("CALLMDN=");
            buff.append(reportCallMdn);
        }else{
            String callMdn = sendRequest.getCallMdn();
            buff.append("CALLMDN=");
            buff.append(callMdn);
        }

        buff.append("\t");

        String mdn = sendRequest.getMdn();
        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");

        buff.append("NUM=");
        buff.append(sendRequest.getNum());
        buff.append("\t");

        String stat = report.getStat();
        // RESULT is 0 only for the exact stat DELIVRD and 1 for anything else, while DESC keeps
        // the raw stat.
        if("DELIVRD".equals(stat)) {
            buff.append("RESULT=0");
            buff.append("\t");
        }else {
            buff.append("RESULT=1");
            buff.append("\t");
        }

        buff.append("DESC=");
        buff.append(stat);
        buff.append("\t");

        buff.append("ARRIVE_TIME=");
        // A blank report time is replaced by the current time in yyyyMMddHHmmss.
        if(report.getAtime() == null || "".equals(report.getAtime())) {
            buff.append(arriveTimeFormat.format(new Date()));
        }else {
            buff.append(report.getAtime());
        }
        buff.append("\t");

        String taskid = sendRequest.getTaskId();
        buff.append("TASKID=");
        buff.append(taskid);
        buff.append("\t");

        int size = sendRequest.getSize();
        buff.append("SIZES=");
        buff.append(size);
        buff.append("\t");

        buff.append("SENDTIME=");
        buff.append(sendRequest.getSendTime());
        String sn = sendRequest.getSn();
        if(sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }
        String source = sendRequest.getSource();
        if(source != null && !"".equals(source)) {
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }
        String again_send = sendRequest.getAgain_send();
        if(again_send != null && !"".equals(again_send)) {
            buff.append("\t");
            buff.append("AGAIN_SEND=");
            buff.append(again_send);
        }
        String uid = sendRequest.getUserId();
        if(uid != null && !"".equals(uid)) {
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }
        String price = sendRequest.getPrice();
        if(price != null && !"".equals(price)) {
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }
        String arriveTimeOut = sendRequest.getArriveTimeOut();
        if(arriveTimeOut != null && !"".equals(arriveTimeOut)) {
            buff.append("\t");
            buff.append("ARRIVETIMEOUT=");
            buff.append(arriveTimeOut);
        }

        //是否是走cmpp的协议
        buff.append("\t");
        buff.append("CMPPCALL=");
        buff.append(sendRequest.getCmppCall());

        // apitype
        buff.append("\t");
        buff.append("APITYPE=");
        buff.append(sendRequest.getApiType());

        // With a gid, DYNCKEY is a JSON object holding FCID and GID. Without one, it holds only
        // FCID, and it is omitted when fcid is empty too.
        String gid = sendRequest.getGid();
        if (gid != null  && !"".equals(gid)) {
            buff.append("\t");
            JSONObject json = new JSONObject();
            json.put("FCID", sendRequest.getFcid());
            json.put("GID", gid);
            buff.append("DYNCKEY=" + json.toJSONString());
        } else {
            String fcid = sendRequest.getFcid();
            if (fcid != null  && !"".equals(fcid)) {
                buff.append("\t");
                JSONObject json = new JSONObject();
                json.put("FCID", sendRequest.getFcid());
                buff.append("DYNCKEY=" + json.toJSONString());
            }
        }

        // CONTENT is the last field, and the sign, when present, is put in front of the body.
        String content  = sendRequest.getContent();
        if(content != null && !"".equals(content)) {
            buff.append("\t");
            buff.append("CONTENT=");
            String sign = sendRequest.getSign();
            if(sign != null && !"".equals(sign)) {
                content = sign + content;
            }
            // Keeps the record on one tab-separated line. \r\n becomes two form feeds, a lone \n
            // or \r becomes one, and a tab becomes a space. Example: "a\r\nb\tc" becomes "a\f\fb
            // c".
            buff.append(content.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", " "));
        }
        return buff.toString();
    }

    /**
     * Builds a receipt line from the report alone, for reports with no stored send request.
     * getDestMdn must be non-null, or startsWith throws.
     */
    public String buildArriveLog(DeliverReport reportRecord) {

        String mdn = reportRecord.getDestMdn();
        // Only one country prefix is removed. "8613912345678" becomes "13912345678", and
        // "+8613912345678" becomes the same.
        if(mdn.startsWith("86")) {
            mdn =  mdn.substring(2);
        }else if(mdn.startsWith("+86")) {
            mdn =  mdn.substring(3);
        }

        StringBuffer buffer = new StringBuffer();


        buffer.append("IP=");
        // Uses the instance channelId, not the channel id the report arrived under.
        buffer.append(InitAndUpdateConnection.getConnectionIP(channelId));
        buffer.append("\t");

        buffer.append("SOURCE=");
        buffer.append(reportRecord.getSource());
        buffer.append("\t");
        buffer.append("MESSAGEID=");
        buffer.append(reportRecord.getMessageId());
        buffer.append("\t");

        buffer.append("CHANNELID=");
        buffer.append(channelId);
        buffer.append("\t");
        buffer.append("CALLMDN=");
        buffer.append(reportRecord.getCallMdn());
        buffer.append("\t");

        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");

        buffer.append("RESULT=");
        if("DELIVRD".equals(reportRecord.getStat()))
            buffer.append("0");
        else
            buffer.append("1");

        buffer.append("\t");

        buffer.append("DESC=");
        buffer.append(reportRecord.getStat());
        buffer.append("\t");

        buffer.append("ARRIVE_TIME=");
        // Always the current time in yyyyMMddHHmmss. Unlike buildReportLine, any arrival time
        // carried by the report is not used.
        buffer.append(arriveTimeFormat.format(new Date()));

        return buffer.toString();
    }

}
