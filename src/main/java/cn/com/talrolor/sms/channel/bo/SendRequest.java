/*
 * Serializable description of one SMS to submit: who sends it and to whom, its content as a String
 * or as bytes, its place in a multi-part message, its channel and routing data, and retry and
 * result fields filled in later. Connection's sendSubmit and getsendSubmit methods take it
 * alongside the content. The two constructors differ only in how content arrives; fields neither
 * sets keep their declared defaults.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class SendRequest implements Serializable {
	private static final long serialVersionUID = 2282851745621062057L;
	private String spId = "";// 企业代码
	private String taskId = "";// 流水号
	private String callMdn = "";// 主叫号码
	private String mdn = "";// 被叫号码
	private String content = "";// 短信内容
	/**
	 * Null unless the byte constructor or setContentByte fills it; the String constructor leaves
	 * it null and the byte constructor leaves content empty, so callers read whichever form was
	 * supplied.
	 */
	private byte[] contentByte = null;// 短信内容二进制数组
	/**
	 * Both constructors overwrite this default of 1 with their size argument; only the no-argument
	 * constructor keeps it.
	 */
	private int size = 1;// 短信条数
	private int num;// 第几条短信
	/**
	 * Neither constructor sets this or reNum, so a freshly built request has 0 for both until
	 * setters run.
	 */
	private long sendTime = 0;// 发送时间
	private int reNum = 0;// 重发次数
	private String channelId = "";// 所属通道id
	private String sequenceId = "";// 序列号
	private String source = "";
	private String sign="";
	private String sn;
	private String msgFmt;
	private String result;
	private String msgId;
	private String again_send;
	private String userId;
	private String price;
	private String gid;
	private String fcid;
	private String extend;
	private String cmppCall="";
	/**
	 * apiType and arriveTimeOut default to empty strings, while sn, msgFmt, result, msgId and the
	 * other fields without initializers start null.
	 */
	private String apiType = "";
	private String arriveTimeOut = "";

	public SendRequest() {
		super();
	}

	/**
	 * Twenty arguments, nearly all Strings, in an order unlike the field order (spId, mdn,
	 * content, taskId, callMdn, ...); a swapped pair still compiles, so match positions carefully.
	 */
	public SendRequest(String spId, String mdn, String content, String taskId,String callMdn,String channelId,String source,int size,int num,String sn,String msgFmt,String again_send,String sign,String userId,String price,String gid,String fcid,String extend,String cmppCall,String apiType) {
		super();
		this.spId = spId;
		// 被叫号码
		this.mdn = mdn;
		// 消息
		this.content = content;
		// 唯一标识
		this.taskId = taskId;
		// 主叫号码
		this.callMdn = callMdn;
		// 所属通道id
		this.channelId = channelId;
		this.source = source;

		this.size = size;
		this.num = num;
		this.sn = sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.sign = sign;
		this.userId = userId;
		this.price = price;
		this.gid = gid;
		this.fcid = fcid;
		this.extend = extend;
		this.cmppCall = cmppCall;
		this.apiType = apiType;
	}
	
	/**
	 * Same argument order as the String constructor, with content as bytes instead.
	 */
	public SendRequest(String spId, String mdn, byte[] content, String taskId,String callMdn,String channelId, String source,int size, int num, String sn, String msgFmt,String again_send,String sign,String userId,String price,String gid,String fcid,String extend,String cmppCall,String apiType) {
		super();
		this.spId = spId;
		// 被叫号码
		this.mdn = mdn;
		// 消息
		this.contentByte = new byte[content.length];
		System.arraycopy(content, 0, this.contentByte, 0,content.length);
		// 唯一标识
		this.taskId = taskId;
		// 主叫号码
		this.callMdn = callMdn;
		// 所属通道id
		this.channelId = channelId;
		this.source = source;

		this.size = size;
		this.num = num;
		this.sn = sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.sign = sign;
		this.userId = userId;
		this.price = price;
		this.gid = gid;
		this.fcid = fcid;
		this.extend = extend;
		this.cmppCall = cmppCall;
		this.apiType = apiType;
	}

	public String getArriveTimeOut() {
		return arriveTimeOut;
	}

	public void setArriveTimeOut(String arriveTimeOut) {
		this.arriveTimeOut = arriveTimeOut;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public byte[] getContentByte() {
		return contentByte;
	}

	/**
	 * Stores the array as given, unlike the byte constructor, which copies it; getContentByte
	 * likewise returns the stored array itself.
	 */
	public void setContentByte(byte[] contentByte) {
		this.contentByte = contentByte;
	}

	public String getCallMdn() {
		return callMdn;
	}

	public void setCallMdn(String callMdn) {
		this.callMdn = callMdn;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * Starts as an empty string and is not set by either constructor, so it stays "" until this
	 * setter runs.
	 */
	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public String getSn() {
		return sn;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMsgFmt() {
		return msgFmt;
	}

	public void setMsgFmt(String msgFmt) {
		this.msgFmt = msgFmt;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getReNum() {
		return reNum;
	}

	public void setReNum(int reNum) {
		this.reNum = reNum;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getAgain_send() {
		return again_send;
	}

	public void setAgain_send(String again_send) {
		this.again_send = again_send;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getFcid() {
		return fcid;
	}

	public void setFcid(String fcid) {
		this.fcid = fcid;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getCmppCall() {
		return cmppCall;
	}

	public void setCmppCall(String cmppCall) {
		this.cmppCall = cmppCall;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}
}
