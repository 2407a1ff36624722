/*
 * Turns an uplink message, given as DeliverReply JSON, into a ReplyObj and publishes it to the
 * sms_reply topic through MqSenderFactory's sender, writing it to a failure log when sending
 * fails. handleDeliver decodes the content by msgFmt with decodeContent. Contents that start with
 * the six-byte long-message header are cached part by part in Redis and published only when the
 * part count reaches the total; other messages are published at once. Each instance holds a
 * channel id, access number and connection parameters, while sendReply, the decoders and the
 * failure writer are static and shared.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.bo.Connection;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.bo.DeliverReply;
import cn.com.talrolor.sms.channel.bo.ReplyObj;
import cn.com.talrolor.sms.channel.main.InitAndUpdateConnection;
import cn.com.talrolor.sms.channel.mq.MqSenderFactory;
import cn.com.talrolor.sms.channel.util.ConfigUtil;
import cn.com.talrolor.sms.channel.util.FailLogWriter;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上行回复处理，解析回复消息并推送到消息队列
 *
 */
public class ReplyHandler {
	
	private final static Logger log = LoggerFactory.getLogger(ReplyHandler.class);
	
	/**
	 * Starts as the configured channelId, but the constructor overwrites it with its argument.
	 */
	public  String channelId = ConfigUtil.getString("channelId");

	public SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

	
	/**日志**/
	private static String fail_path =ConfigUtil.getString("fail_path")+"/reply";
	
	private static FailLogWriter fail_writer = new FailLogWriter(fail_path,"reply_f_",".txt","yyyyMMdd");

	
	public static String extend = ConfigUtil.getString("extend");
	
	public Connection connection = null;
	
	/**
	 * Stamps each ReplyObj with the current time as fourteen digits, from year down to second.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	private String accessNum = "";
	
	private ConnectionParameter connParam;
	
	public static int alarmQueueSize = ConfigUtil.getInt("alarmquesize",3000);

	/**
	 * 保存通道号、接入号和连接参数
	 * @param channelId
	 * @param accessNum
	 * @param connParam
	 */
	public ReplyHandler(String channelId, String accessNum, ConnectionParameter connParam) {
		this.channelId = channelId;
		this.accessNum = accessNum;
		this.connParam = connParam;
	}
	/**
	 * 推送上行回复消息
	 * @param msg DeliverReply的JSON串
	 * @param msgChannelId 未使用，回复使用本对象的channelId
	 */
	public void handleDeliver(String msg,String msgChannelId) throws Exception {
		if(msg!=null && !"".equals(msg)){
			DeliverReply deliver = null;
			try{
				// On a parse error the message is logged and deliver stays null, so nothing is
				// sent and no exception leaves the method.
				deliver = JSONObject.parseObject(msg, DeliverReply.class);
			}catch(Exception e){
				log.error(msg+"_parse msg to DeliverReply fail_"+e.getMessage(),e);
			}
			if(deliver!=null){
				String callMdn = deliver.getCallMdn();
				if(connParam!=null){//判断是否启用前端扩展码
					String is_only_expand = connParam.getIs_only_expand();
					// With is_only_expand set to "1", the connection's access number is put in
					// front of callMdn, e.g. access number "1069" and callMdn "88" give "106988".
					if("1".equals(is_only_expand)){//添加启动前端扩展码配置
						callMdn = connParam.getAccessNumber() + callMdn;
					}
				}
				byte[] temp = deliver.getContentByte();
				String msgFmt = deliver.getMsgFmt();
				String message = "";
				String msgID = deliver.getMsgId();
				String srcMdn = deliver.getMdn();
				// msgFmt must be a decimal number; otherwise Long.valueOf throws and the exception
				// leaves handleDeliver.
				message = decodeContent(Long.valueOf(msgFmt), temp);	//deliver报文内容解码
				log.info("receive a message : " + message);
				//长短信头：05 00 03 序号 总条数 当前条数
				byte[] msgContentArr=temp;
				// Only contents longer than six bytes are checked for the header; anything of six
				// bytes or fewer is sent as a single message.
				if(msgContentArr.length >6){//长短信
					byte[] head_in=new byte[6];				//长短信标识字节
					System.arraycopy(msgContentArr, 0, head_in, 0, 6);
					if(head_in[0] == 5 && head_in[1] == 0 && head_in[2] == 3){
						short sn =head_in[3];
						short total = head_in[4];
						short index = head_in[5];
						//过滤掉头字节内容
						String accessNum = callMdn;
						String mdn = srcMdn;
						byte[] content_bytes = new byte[msgContentArr.length-6];
						System.arraycopy(msgContentArr, 6, content_bytes, 0,msgContentArr.length-6);
						message = decodeContent(Long.valueOf(msgFmt), content_bytes);	//deliver报文内容解码
						// Each part is stored for a day under the prefix plus its index, and the
						// prefix key itself counts the parts received and expires with them. Parts
						// are grouped by sequence number, source and destination.
						String key_prefix = ConfigUtil.getString("cmpp_key")+
								mdn+accessNum+sn+"_";
						
						log.info("is long reply sn:"+sn+",total:"+total+",index:"+index
								+",mdn:"+mdn+",accessNum:"+accessNum+",content:"+message);
						//存入缓存
						JedisUtil.set(key_prefix+index, message, 60*60*24l, TimeUnit.SECONDS);
						// incr returns how many parts have arrived, and each part renews the
						// counter's one-day expiry. Example: total 3 with parts 1, 3, 2 arriving;
						// the third incr returns 3 and the loop below joins keys ending 1, 2, 3 in
						// index order. A part received twice is counted twice.
						long mem_num = JedisUtil.incr(key_prefix);
						JedisUtil.expire(key_prefix, 60*60*24);
						log.info("mem_num:"+mem_num);
						if(mem_num == total){
							StringBuffer stringBuffer = new StringBuffer();
							String sub_content = null;
							for(int j=1;j<=total;j++ ){
								sub_content = JedisUtil.get(key_prefix+j);
								stringBuffer.append(sub_content);
							}
							String new_msg = stringBuffer.toString();
							log.info("msgFmt: " + msgFmt + 
									",msgId: " + msgID + 
									", message: " + new_msg + 
									", callMdn: " + callMdn + 
									", srcMdn: " + srcMdn);
							//下行变上行
							ReplyObj reply = new ReplyObj(callMdn,
									srcMdn, 
									stringBuffer.toString(),
									timeFormat.format(new Date()),
									channelId,
									this.accessNum);
							sendReply(reply);
							
							//删除计数
							JedisUtil.del(key_prefix);
						}
						
					}else{
						// Without the header, the whole content decoded above goes out as one
						// reply, using the field accessNum.
						log.info("msgFmt: " + msgFmt + 
								",msgId: " + msgID + 
								", message: " + message + 
								", callMdn: " + callMdn + 
								", srcMdn: " + srcMdn);
						//下行变上行
						ReplyObj reply = new ReplyObj(callMdn,
								srcMdn, 
								message,
								timeFormat.format(new Date()),
								channelId,
								accessNum);
						sendReply(reply);
					}
				}else{ //短信
					log.info("msgFmt: " + msgFmt + 
							",msgId: " + msgID + 
							", message: " + message + 
							", callMdn: " + callMdn + 
							", srcMdn: " + srcMdn +
							", accessNum: " + accessNum);
					//下行变上行
					ReplyObj reply = new ReplyObj(callMdn,
							srcMdn, 
							message,
							timeFormat.format(new Date()),
							channelId,
							accessNum);
					sendReply(reply);
				}
			}
		}
	}
	/**
	 * 发送回复信息到消息队列
	 * @param reply
	 */
	public static void sendReply(ReplyObj reply) {
		// The IP for the reply's channel is set before serializing, so the published JSON carries
		// it.
		reply.setIp(InitAndUpdateConnection.getConnectionIP(reply.getChannelId()));
		String mgs = JSON.toJSONString(reply);
		try {
			boolean send_result = MqSenderFactory.getSender().sendToTopic(mgs,"sms_reply","reply");
			log.info("send_result:" + send_result + ",reply_topic:"+ mgs);
			// A false result or a throw writes the reply to the failure log.
			if(send_result==false){//发送失败，写入失败日志消息
				fail_writer.write(mgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fail_writer.write(mgs);
		}
	}
	public void close() {
	}
	/**
	 * 信息解码
	 * @param msgFormat
	 * @param msgContentArr
	 * @return 
	 */
	public static String decodeContent(long msgFormat,byte[] msgContentArr){
		// Passes through a String to reach int, so a value outside int range throws
		// NumberFormatException.
		int msgFmt = Integer.valueOf(String.valueOf(msgFormat));
		String msgContent = null;
		if(msgContentArr==null)
			return null;
		int msgLen = msgContentArr.length;
		try {
			// Formats 0, 8 and 15 decode as ASCII, UTF-16 big-endian and GBK, formats 3 and 4
			// become uppercase hex, and any other value uses the platform default charset.
			switch (msgFmt) {
				case 0: 
					msgContent = new String(msgContentArr,0,msgLen,"ASCII");
					break;
				case 8: 
					msgContent = new String(msgContentArr,0,msgLen,"UnicodeBigUnmarked");
					break;
				case 15: 
					msgContent = new String(msgContentArr,0,msgLen,"gbk");
					break;
				case 4: 
					msgContent = toHexString(msgContentArr);
					break;
				case 3: 
					msgContent = toHexString(msgContentArr);
					break;
				default:
					msgContent =  new String(msgContentArr,0,msgLen);
					break;
			}
		} catch (UnsupportedEncodingException uee) {
			msgContent = new String(msgContentArr);
		}
		// Tabs and newlines become spaces and double quotes are dropped, e.g. a, tab, b, quote, c
		// gives "a bc".
		return msgContent.replaceAll("\t", " ").replaceAll("\n", " ").replaceAll("\"", "");
	}
	/**
	 * 字节数组转Hex字符串
	 * @param src
	 * @return
	 */
	public static String toHexString(byte src[]){
		StringBuilder stringBuilder = new StringBuilder("");
		// Null or empty input returns null, not an empty string.
		if(src==null || src.length<=0)
			return null;
		for(int i=0;i<src.length;i++){
			// Masking gives 0..255, so negative bytes still make two digits: byte -1 gives 255,
			// "ff", finally "FF", and byte 10 gives "a", padded to "0A".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if(hv.length()<2)
				stringBuilder.append(0);
			stringBuilder.append(hv);
		}
		return stringBuilder.toString().toUpperCase();
	}
	public static String toRadixString(byte[] bytes, int radix){
        // Signum 1 reads the bytes as an unsigned magnitude, so leading zero bytes vanish, e.g.
        // {0, 1} in radix 16 gives "1".
        return new BigInteger(1, bytes).toString(radix);
    }
	/**
	 * 把jsonString转成指定对象类型
	 * @param jsonStr
	 * @param clazz
	 * @return
	 */
	public static <T> T parseJson(String jsonStr, Class<T> clazz) {
		return JSON.parseObject(jsonStr, clazz);
	}
	public void setAccessNum(String accessNum) {
		this.accessNum = accessNum;
	}
	public void setConnParam(ConnectionParameter connParam) {
		this.connParam = connParam;
	}
	
}
