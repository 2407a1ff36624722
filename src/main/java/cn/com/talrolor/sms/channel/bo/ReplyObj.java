/*
 * Holds one reply message with its calling and called numbers, reply time, channel id, source ip
 * and prefix, all as Strings.
 */
package cn.com.talrolor.sms.channel.bo;

public class ReplyObj {

	/**
	 * Every field except prefix starts as an empty string, so unset values read as "" rather than
	 * null; prefix stays null until set.
	 */
	private String callMdn = "";
	private String mdn = "";
	private String message = "";
	private String replyTime = "";
	private String channelId = "";
	private String ip = "";



	private String prefix;

	public ReplyObj() {
		super();
	}

	/**
	 * Fills every field but ip, which keeps its empty default until setIp is called; arguments are
	 * stored as given, so passing null replaces the empty defaults.
	 */
	public ReplyObj(String callMdn, String mdn, String message,
			String replyTime, String channelId, String prefix) {
		super();
		this.callMdn = callMdn;
		this.mdn = mdn;
		this.message = message;
		this.replyTime = replyTime;
		this.channelId = channelId;
		this.prefix = prefix;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

}
