/*
 * Holds the fields of an SMPP submit_sm body and converts them to and from bytes through
 * SmppBuffer. parseBody reads the fields in wire order, copies sm_length bytes of short message
 * and decodes them according to data_coding. encodeBody appends the same fields in the same order.
 * It sends msgContentBytes as they are when set and otherwise encodes msgContent by data_coding.
 * Only the body is handled here; commandId and the sequence number are inherited from
 * SmppBaseMessage.
 */
package cn.com.talrolor.sms.channel.smpp;

import cn.com.talrolor.sms.channel.util.GsmCharsetProvider;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;

public class SubmitMessage  extends SmppBaseMessage{
	
	
	
    /**
     * Created once when the class loads and shared by every instance; this GSM 7-bit charset is
     * used for data_coding 0 in both directions.
     */
    private static CharsetProvider charsetProvider = new GsmCharsetProvider();
    private static Charset charset = charsetProvider.charsetForName("X-Gsm7Bit");
    
	/**
	 * Tags the instance with the submit_sm command id taken from SmppMessageFactory.
	 */
	public SubmitMessage(){
		this.commandId = SmppMessageFactory.SUBMIT_SM;
	}
	
	/**
	 * The C-string fields start as empty strings, so encodeBody can write every one of them
	 * without any setter being called.
	 */
	private String serviceType = "" ;
	
	private byte sourceAddrTon = SmppConstants.TON_ONE;
	
	private byte sourceAddrNpi = SmppConstants.NPI_ONE;
	
	private String sourceAddr = "";
	
	private byte destAddrTon = SmppConstants.TON_ONE;
	
	private byte destAddrNpi = SmppConstants.NPI_ONE;
	
	private String destinationAddr = "";
	
	/**
	 * Byte fields with no initializer start at 0, which encodeBody writes as is.
	 */
	private byte esmClass  ;
	
	private byte protocolID  ;
	
	private byte priorityFlag  ;
	
	private String scheduleDeliveryTime = "";
	
	private String validityPeriod = "";
	
	/**
	 * Registered delivery starts at 1 rather than 0.
	 */
	private byte registeredDeliveryFlag = SmppConstants.BYTE_VALUE_1 ;
	
	private byte replaceIfPresentFlag  ;
	
	private byte dataCoding  ;
	
	private byte smDefaultMsgId  ;
	
	/**
	 * smLength keeps the raw signed wire byte, and unsignedSmLength keeps its 0..255 reading,
	 * which parseBody and toString both recompute from it.
	 */
	private byte smLength ;
	
	private int unsignedSmLength;
	
	/**
	 * When set, these bytes take precedence over msgContent in encodeBody.
	 */
	private byte[] msgContentBytes ;
	
	/**
	 * After parseBody this holds the decoded, trimmed text.
	 */
	private String msgContent ;
	

	@Override
	protected void parseBody(byte[] bodyBytes) throws Exception {
		try{
		  // The reads consume the body strictly in submit_sm field order, so this sequence must
		  // stay identical to the appends in encodeBody.
		  SmppBuffer bodyBuffer = new SmppBuffer();
		  bodyBuffer.setBuffer(bodyBytes);
		  this.serviceType = bodyBuffer.readCString();
		  this.sourceAddrTon = bodyBuffer.readByte();
		  this.sourceAddrNpi = bodyBuffer.readByte();
		  this.sourceAddr = bodyBuffer.readCString();
		  this.destAddrTon = bodyBuffer.readByte();
		  this.destAddrNpi = bodyBuffer.readByte();
		  this.destinationAddr = bodyBuffer.readCString();
		  this.esmClass = bodyBuffer.readByte();
		  this.protocolID = bodyBuffer.readByte();
		  this.priorityFlag = bodyBuffer.readByte();
		  this.scheduleDeliveryTime = bodyBuffer.readCString();
		  this.validityPeriod = bodyBuffer.readCString();
		  this.registeredDeliveryFlag = bodyBuffer.readByte();
		  this.replaceIfPresentFlag = bodyBuffer.readByte();
		  this.dataCoding = bodyBuffer.readByte();
		  this.smDefaultMsgId = bodyBuffer.readByte();
		  this.smLength = bodyBuffer.readByte();
		  // sm_length is an unsigned byte on the wire
		  this.unsignedSmLength = this.smLength>= 0? this.smLength: 256 + this.smLength;
		  // A zero sm_length leaves msgContentBytes and msgContent untouched, which is null on a
		  // fresh instance.
		  if(this.unsignedSmLength > 0){
			  // The code treats the buffer after the reads above as the unread remainder of the
			  // body.
			  byte[] remainingBytes = bodyBuffer.getBuffer();
			  // Rejects a declared length larger than what is left, for example sm_length 160 with
			  // only 100 bytes remaining.
			  if(remainingBytes == null || this.unsignedSmLength > remainingBytes.length){
				  throw new SmppException("sm_length " + this.unsignedSmLength + " exceeds remaining body length "
						  + (remainingBytes == null ? 0 : remainingBytes.length) + ".");
			  }
			  this.msgContentBytes = new byte[this.unsignedSmLength]; 
			  // Only the first unsignedSmLength bytes are copied, and any bytes after the short
			  // message are not read here.
			  System.arraycopy(remainingBytes,0,this.msgContentBytes,0, this.unsignedSmLength); 
			  try{
				  // data_coding 8 decodes as UCS-2, 4 as ASCII, 1 as GBK and 0 through the GSM
				  // charset, and any other value falls back to ASCII.
				  if(this.dataCoding == 0x08){
					  this.msgContent = new String(this.msgContentBytes,"iso-10646-ucs-2"); 
			          
				  }else if(this.dataCoding == 0x04){
					  this.msgContent = new String(this.msgContentBytes,"ASCII");  
				  }else if(this.dataCoding == 0x01){
					  this.msgContent = new String(this.msgContentBytes,"gbk");  
				  }else if(this.dataCoding == 0x00){
					  this.msgContent = new String(this.msgContentBytes,charset); 
				  }else{
					  this.msgContent = new String(this.msgContentBytes,"ASCII");  
				  }	
				  // trim drops leading and trailing characters up to U+0020, padding NULs
				  // included, while msgContentBytes keeps the raw bytes.
				  msgContent = msgContent.trim();
			  }catch(Exception e){
				  throw e;  
			  }
		  
		  }
		 
		}catch(Exception e){
			throw e;
		}
	}

	@Override
	protected byte[] encodeBody() {
		// Appends in exactly the order parseBody reads, so a body encoded here parses back field
		// for field.
		SmppBuffer buffer = new SmppBuffer();
		buffer.appendCString(this.serviceType);
		buffer.appendByte(this.sourceAddrTon);
		buffer.appendByte(this.sourceAddrNpi);
		buffer.appendCString(this.sourceAddr);
		buffer.appendByte(this.destAddrTon);
		buffer.appendByte(this.destAddrNpi);
		buffer.appendCString(this.destinationAddr);
		buffer.appendByte(this.esmClass);
		buffer.appendByte(this.protocolID);
		buffer.appendByte(this.priorityFlag);
		buffer.appendCString(this.scheduleDeliveryTime);
		buffer.appendCString(this.validityPeriod);
		buffer.appendByte(this.registeredDeliveryFlag);
		buffer.appendByte(this.replaceIfPresentFlag);
		buffer.appendByte(this.dataCoding);
		buffer.appendByte(this.smDefaultMsgId);
		// smLength is overwritten with the real length, so a value given to setSmLength never
		// reaches the output; 200 bytes become (byte) -56, which parseBody reads back as 200.
		if(this.msgContentBytes != null){
			this.smLength = (byte)this.msgContentBytes.length;
			buffer.appendByte(this.smLength);
			buffer.appendBytes(this.msgContentBytes);
		}else{
			// If there are neither bytes nor non-empty text, neither an sm_length byte nor text is
			// appended, and the body ends after sm_default_msg_id.
			if(this.msgContent != null && !"".equals(this.msgContent)){
				byte[] textBytes = null;
				try{
					  // The charset choice mirrors parseBody, so text encoded here decodes back
					  // with the same data_coding.
					  if(this.dataCoding == 0x08){
						// The text is encoded on every call, so a later change of msgContent is
						// sent.
						textBytes = this.msgContent.getBytes("iso-10646-ucs-2");
					  }else if(this.dataCoding == 0x01){
						textBytes = this.msgContent.getBytes("gbk");   
					  }else if(this.dataCoding == 0x00){
						textBytes = this.msgContent.getBytes(charset);  
					  }else if(this.dataCoding == 0x04){
						textBytes = this.msgContent.getBytes("ASCII"); 
					  }else{
						  textBytes = this.msgContent.getBytes("ASCII");
					  }	
				}catch(Exception e){ 
					
				}
				this.smLength = (byte)textBytes.length; 
				buffer.appendByte(this.smLength);
				buffer.appendBytes(textBytes);
			}
		}
		
		return buffer.getBuffer();
	}

	public String getServiceType() {
		return this.serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public byte getSourceAddrTon() {
		return this.sourceAddrTon;
	}

	public void setSourceAddrTon(byte sourceAddrTon) {
		this.sourceAddrTon = sourceAddrTon;
	}

	public byte getSourceAddrNpi() {
		return this.sourceAddrNpi;
	}

	public void setSourceAddrNpi(byte sourceAddrNpi) {
		this.sourceAddrNpi = sourceAddrNpi;
	}

	public String getSourceAddr() {
		return this.sourceAddr;
	}

	public void setSourceAddr(String sourceAddr) {
		this.sourceAddr = sourceAddr;
	}

	public byte getDestAddrTon() {
		return this.destAddrTon;
	}

	public void setDestAddrTon(byte destAddrTon) {
		this.destAddrTon = destAddrTon;
	}

	public byte getDestAddrNpi() {
		return this.destAddrNpi;
	}

	public void setDestAddrNpi(byte destAddrNpi) {
		this.destAddrNpi = destAddrNpi;
	}

	public String getDestinationAddr() {
		return this.destinationAddr;
	}

	public void setDestinationAddr(String destinationAddr) {
		this.destinationAddr = destinationAddr;
	}

	public byte getEsmClass() {
		return this.esmClass;
	}

	public void setEsmClass(byte esmClass) {
		this.esmClass = esmClass;
	}

	public byte getProtocolID() {
		return this.protocolID;
	}

	public void setProtocolID(byte protocolID) {
		this.protocolID = protocolID;
	}

	public byte getPriorityFlag() {
		return this.priorityFlag;
	}

	public void setPriorityFlag(byte priorityFlag) {
		this.priorityFlag = priorityFlag;
	}

	public String getScheduleDeliveryTime() {
		return this.scheduleDeliveryTime;
	}

	public void setScheduleDeliveryTime(String scheduleDeliveryTime) {
		this.scheduleDeliveryTime = scheduleDeliveryTime;
	}

	public String getValidityPeriod() {
		return this.validityPeriod;
	}

	public void setValidityPeriod(String validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public byte getRegisteredDeliveryFlag() {
		return this.registeredDeliveryFlag;
	}

	public void setRegisteredDeliveryFlag(byte registeredDeliveryFlag) {
		this.registeredDeliveryFlag = registeredDeliveryFlag;
	}

	public byte getReplaceIfPresentFlag() {
		return this.replaceIfPresentFlag;
	}

	public void setReplaceIfPresentFlag(byte replaceIfPresentFlag) {
		this.replaceIfPresentFlag = replaceIfPresentFlag;
	}

	public byte getDataCoding() {
		return this.dataCoding;
	}

	public void setDataCoding(byte dataCoding) {
		this.dataCoding = dataCoding;
	}

	public byte getSmDefaultMsgId() {
		return this.smDefaultMsgId;
	}

	public void setSmDefaultMsgId(byte smDefaultMsgId) {
		this.smDefaultMsgId = smDefaultMsgId;
	}

	public byte getSmLength() {
		return this.smLength;
	}

	public void setSmLength(byte smLength) {
		this.smLength = smLength;
	}

	public byte[] getMsgContentBytes() {
		return msgContentBytes;
	}

	public void setMsgContentBytes(byte[] msgContentBytes) {
		this.msgContentBytes = msgContentBytes;
	}

	public String getMsgContent() {
		return this.msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	/**
	 * Prints the length as unsigned by recomputing unsignedSmLength from smLength, which also
	 * updates that field.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SMPPSubmitMessage:[").append("sequenceNumber=").append(this.getSequenceNumberText()).append(",");
		buffer.append("serviceType=").append(this.serviceType).append(",");
		buffer.append("sourceAddrTon=").append(this.sourceAddrTon).append(",");
		buffer.append("sourceAddrNpi=").append(this.sourceAddrNpi).append(",");
		buffer.append("sourceAddr=").append(this.sourceAddr).append(",");
		buffer.append("destAddrTon=").append(this.destAddrTon).append(",");
		buffer.append("destAddrNpi=").append(this.destAddrNpi).append(",");
		buffer.append("destinationAddr=").append(this.destinationAddr).append(",");
		buffer.append("esmClass=").append(this.esmClass).append(",");
		buffer.append("protocolID=").append(this.protocolID).append(",");
		buffer.append("priorityFlag=").append(this.priorityFlag).append(",");
		buffer.append("scheduleDeliveryTime=").append(this.scheduleDeliveryTime).append(",");
		buffer.append("validityPeriod=").append(this.validityPeriod).append(",");
		buffer.append("registeredDeliveryFlag=").append(this.registeredDeliveryFlag).append(",");
		buffer.append("replaceIfPresentFlag=").append(this.replaceIfPresentFlag).append(",");
		buffer.append("dataCoding=").append(this.dataCoding).append(",");
		buffer.append("smDefaultMsgId=").append(this.smDefaultMsgId).append(",");
		this.unsignedSmLength = this.smLength>= 0? this.smLength: 256 + this.smLength;
		buffer.append("smLength=").append(this.unsignedSmLength).append(",");
		buffer.append("msgContent=").append(this.msgContent).append("]");
		return buffer.toString();
	}
	
	

}
