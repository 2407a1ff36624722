/*
 * Submit_sm_resp whose body is only the message id as a C-string.
 */
package cn.com.talrolor.sms.channel.smpp;

public class SubmitMessageResp extends SmppBaseMessage{

	public SubmitMessageResp(){
		this.commandId = SmppMessageFactory.SUBMIT_SM_RESP;
	}
	
	private String msgId ;

	public String getMsgId() {
		return this.msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	@Override
	protected void parseBody(byte[] bodyBytes) throws Exception {
		try{
		 SmppBuffer bodyBuffer = new SmppBuffer();
		 // A one-byte body, such as a bare terminating zero, yields an empty id without reading
		 // the buffer.
		 if(bodyBytes != null && bodyBytes.length == 1){
			 msgId = "" ;
		 }else{
			 bodyBuffer.setBuffer(bodyBytes);  
			 this.msgId = bodyBuffer.readCString();
		 }
		 
		}catch(Exception e){
			// A parse error is printed and swallowed, leaving msgId as it was rather than failing
			// the caller.
			e.printStackTrace(); 
		}
	}

	@Override
	protected byte[] encodeBody() {
		SmppBuffer buffer = new SmppBuffer();
		buffer.appendCString(this.msgId);
		return buffer.getBuffer();  
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Unlike the other messages, this prints the raw sequenceNumber field and also the
		// commandStatus.
		buffer.append("SMPPSubmitMessageResp:[").append("sequenceNumber=").append(this.sequenceNumber).append(",");
		buffer.append("commandStatus=").append(this.commandStatus).append(",");
		buffer.append("msgId=").append(this.msgId).append("]");
		return buffer.toString();
	}
	
	

	
	
}
