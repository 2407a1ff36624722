package cn.com.talrolor.sms.channel.bo;

/**
 * A request and the submit bytes built for it.
 */
public class SendRequestAndBytes {

	private SendRequest sendRequest;

	private byte[] bytes;

	public SendRequest getSendRequest() {
		return sendRequest;
	}

	public void setSendRequest(SendRequest sendRequest) {
		this.sendRequest = sendRequest;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
