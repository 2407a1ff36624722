/*
 * Unbind request with no body fields; the constructor sets the unbind command id and toString
 * shows only the sequence number.
 */
package cn.com.talrolor.sms.channel.smpp;

public class UnbindMessage extends SmppBaseMessage{

	public UnbindMessage(){
		this.commandId = SmppMessageFactory.UNBIND;
	}


	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SMPPUnbindMessage:[").append("sequenceNumber=").append(this.getSequenceNumberText()).append("]");
		return buffer.toString();
	}
	
	
}
