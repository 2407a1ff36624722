/*
 * Unbind reply with no body fields; the constructor sets the unbind response command id and
 * toString shows only the sequence number.
 */
package cn.com.talrolor.sms.channel.smpp;

public class UnbindMessageResp extends SmppBaseMessage {

	public UnbindMessageResp(){
		this.commandId = SmppMessageFactory.UNBIND_RESP;
	}
	
	

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SMPPUnbindMessageResp:[").append("sequenceNumber=").append(this.getSequenceNumberText()).append("]");
		return buffer.toString();
	}
	
	
}
