package cn.com.talrolor.sms.channel.smpp;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import cn.com.talrolor.sms.channel.util.GsmCharsetProvider;

/**
 * SMPP 消息. 消息描述：短信下发 (deliver_sm)
 */
public class SmppDeliverMessage extends SmppBaseMessage {
	
	/**
	 * One charset instance is shared by all messages. It is looked up by name once, when the class
	 * loads.
	 */
	private static CharsetProvider charsetProvider = new GsmCharsetProvider();
	private static Charset charset = charsetProvider.charsetForName("X-Gsm7Bit");
	
    public SmppDeliverMessage() {
        // 0x5 is DELIVER_SM in SmppMessageFactory.
        commandId = SmppMessageFactory.DELIVER_SM;
    }

    /**
     * String fields start as "" so that a freshly built message encodes empty C strings.
     */
    private String serviceType = "";
    private byte   sourceAddrTon;
    private byte   sourceAddrNpi;
    private String sourceAddr = "";
    private byte   destAddrTon;
    private byte   destAddrNpi;
    private String destinationAddr = "";
    private byte   esmClass;
    private byte   protocolId;
    private byte   priorityFlag;
    private String scheduleDeliveryTime = "";
    private String validityPeriod = "";
    private byte   registeredDeliveryFlag;
    private byte   replaceIfPresentFlag;
    private byte   dataCoding;
    private byte   smDefaultMsgId;
    /**
     * On the wire this is an unsigned length. Held as a signed byte, values 128 to 255 read as
     * negative.
     */
    private byte   smLength;
    /**
     * smLength 的无符号值
     */
    private int    contentLength;

    /**
     * The raw bytes and the text are kept separately. encodeBody prefers the bytes whenever they
     * are non-empty.
     */
    private byte[] bMsgContent;
    private String msgContent;

    /**
     *
     * @param body byte[]
     * @throws Exception
     */
	@Override
    protected void parseBody(byte[] body) throws Exception {
        // The read order must match encodeBody field for field. Any failure, including a charset
        // error, is thrown on to decode and its caller.
        try {
            SmppBuffer bb = new SmppBuffer();
            bb.setBytes(body);
            this.serviceType = bb.readCString();
            this.sourceAddrTon = bb.readByte();
            this.sourceAddrNpi = bb.readByte();
            this.sourceAddr = bb.readCString();

            this.destAddrTon = bb.readByte();
            this.destAddrNpi = bb.readByte();
            this.destinationAddr = bb.readCString();

            this.esmClass = bb.readByte();
            this.protocolId = bb.readByte();
            this.priorityFlag = bb.readByte();
            this.scheduleDeliveryTime = bb.readCString();
            this.validityPeriod = bb.readCString();
            this.registeredDeliveryFlag = bb.readByte();
            this.replaceIfPresentFlag = bb.readByte();
            this.dataCoding = bb.readByte();
            this.smDefaultMsgId = bb.readByte();

            this.smLength = bb.readByte();
            this.bMsgContent = bb.getBytes();

            // Maps the signed byte back to 0 to 255. For example, smLength -56 gives 200, and 0
            // gives 0.
            contentLength = smLength>=0? smLength:256+smLength;
            // The short message is sm_length bytes; optional parameters may follow it.
            if (bMsgContent.length > contentLength) {
                this.bMsgContent = Arrays.copyOf(bMsgContent, contentLength);
            }
            // With a zero length, msgContent is not touched and stays null on a fresh instance.
            if (contentLength > 0) {
                try {
					// Coding 8 is read as UCS-2 and 4 as ASCII. Codings 1 and 0 both use the GSM
					// 7-bit charset, and any other value uses the platform default charset.
					if (dataCoding == 8) {
                        msgContent = new String(bMsgContent, "iso-10646-ucs-2");
                    } else if (dataCoding == 4) {
                        msgContent = new String(bMsgContent, "ascii");
                    } else if (dataCoding == 1) {
                    	msgContent = new String(bMsgContent, charset);
                    } else if (dataCoding == 0) {
                    	msgContent = new String(bMsgContent, charset);
                    } else {
                        msgContent = new String(bMsgContent);
                    }
					// trim drops leading and trailing characters up to U+0020, which includes NUL
					// padding and spaces.
					msgContent = msgContent.trim();
                } catch (Exception ex) {
                    // The rethrown exception reaches the outer catch, which throws it on.
                    throw ex;
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     *
     * @return byte[]
     */
	@Override
    protected byte[] encodeBody() {
        SmppBuffer buffer = new SmppBuffer();
        buffer.writeCString(this.serviceType);
        buffer.writeByte(this.sourceAddrTon);
        buffer.writeByte(this.sourceAddrNpi);
        buffer.writeCString(this.sourceAddr);
        buffer. writeByte(this.destAddrTon);
        buffer. writeByte(this.destAddrNpi);
        buffer.writeCString(this.destinationAddr);
        buffer.writeByte(this.esmClass);
        buffer.writeByte(this.protocolId);
        buffer.writeByte(this.priorityFlag);
        buffer.writeCString(this.scheduleDeliveryTime);
        buffer.writeCString(this.validityPeriod);
        buffer.writeByte(this.registeredDeliveryFlag);
        buffer.writeByte(this.replaceIfPresentFlag);
        buffer.writeByte(this.dataCoding);
        buffer.writeByte(this.smDefaultMsgId);
        // 优先使用已有的字节内容，否则按 dataCoding 编码 msgContent
        if (this.bMsgContent != null && this.bMsgContent.length > 0) {
            // smLength is written as stored; parseBody and setBMsgContent keep it in step with the
            // bytes.
            buffer.writeByte(this.smLength);
            buffer.writeBytes(this.bMsgContent);
        } else {
            // With no bytes and no text, the body ends with a zero smLength and carries no
            // content.
            byte[] content = new byte[0];
            if ( this.msgContent != null && !"".equals(this.msgContent)) {
                try {
                    // The text is encoded on every call, so a later change of msgContent is sent.
                    if (this.dataCoding == 8) {
                        content = this.msgContent.getBytes("iso-10646-ucs-2");
                    } else if (this.dataCoding == 4) {
                        content = this.msgContent.getBytes("ASCII");
                    } else if (this.dataCoding == 1) {
                    	// parseBody reads coding 1 with the GSM 7-bit charset, as coding 0.
                    	content = this.msgContent.getBytes(charset);
                    } else if (this.dataCoding == 0) {
                    	content = this.msgContent.getBytes(charset);
                    } else {
                    	content = this.msgContent.getBytes();
                    }
                } catch (Exception ex) {
                }
            }
            // sm_length is the length of the encoded text.
            buffer.writeByte(content.length);
            buffer.writeBytes(content);
        }
        return buffer.getBytes();
    }

    /**
     *
     * @return String
     */
    public String getServiceType() {
        return serviceType;
    }

    /**
     *
     * @param serviceType String
     */
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     *
     * @return byte
     */
    public byte getSourceAddrTon() {
        return sourceAddrTon;
    }

    /**
     *
     * @param sourceAddrTon byte
     */
    public void setSourceAddrTon(byte sourceAddrTon) {
        this.sourceAddrTon = sourceAddrTon;
    }

    /**
     *
     * @return byte
     */
    public byte getSourceAddrNpi() {
        return sourceAddrNpi;
    }

    /**
     *
     * @param sourceAddrNpi byte
     */
    public void setSourceAddrNpi(byte sourceAddrNpi) {
        this.sourceAddrNpi = sourceAddrNpi;
    }

    /**
     *
     * @return String
     */
    public String getSourceAddr() {
        return sourceAddr;
    }

    /**
     *
     * @param sourceAddr String
     */
    public void setSourceAddr(String sourceAddr) {
        this.sourceAddr = sourceAddr;
    }

    /**
     *
     * @return byte
     */
    public byte getDestAddrTon() {
        return destAddrTon;
    }

    /**
     *
     * @param destAddrTon byte
     */
    public void setDestAddrTon(byte destAddrTon) {
        this.destAddrTon = destAddrTon;
    }

    /**
     *
     * @return byte
     */
    public byte getDestAddrNpi() {
        return destAddrNpi;
    }

    /**
     *
     * @param destAddrNpi byte
     */
    public void setDestAddrNpi(byte destAddrNpi) {
        this.destAddrNpi = destAddrNpi;
    }

    /**
     *
     * @return String
     */
    public String getDestinationAddr() {
        return destinationAddr;
    }

    /**
     *
     * @param destinationAddr String
     */
    public void setDestinationAddr(String destinationAddr) {
        this.destinationAddr = destinationAddr;
    }

    /**
     *
     * @return byte
     */
    public byte getEsmClass() {
        return esmClass;
    }

    /**
     *
     * @param esmClass byte
     */
    public void setEsmClass(byte esmClass) {
        this.esmClass = esmClass;
    }

    /**
     *
     * @return byte
     */
    public byte getProtocolId() {
        return protocolId;
    }

    /**
     *
     * @param protocolID byte
     */
    public void setProtocolId(byte protocolID) {
        this.protocolId = protocolID;
    }

    /**
     *
     * @return byte
     */
    public byte getPriorityFlag() {
        return priorityFlag;
    }

    /**
     *
     * @param priorityFlag byte
     */
    public void setPriorityFlag(byte priorityFlag) {
        this.priorityFlag = priorityFlag;
    }

    /**
     *
     * @return String
     */
    public String getScheduleDeliveryTime() {
        return scheduleDeliveryTime;
    }

    /**
     *
     * @param scheduleDeliveryTime String
     */
    public void setScheduleDeliveryTime(String scheduleDeliveryTime) {
        this.scheduleDeliveryTime = scheduleDeliveryTime;
    }

    /**
     *
     * @return String
     */
    public String getValidityPeriod() {
        return validityPeriod;
    }

    /**
     *
     * @param validityPeriod String
     */
    public void setValidityPeriod(String validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    /**
     *
     * @return byte
     */
    public byte getRegisteredDeliveryFlag() {
        return registeredDeliveryFlag;
    }

    /**
     *
     * @param registeredDeliveryFlag byte
     */
    public void setRegisteredDeliveryFlag(byte registeredDeliveryFlag) {
        this.registeredDeliveryFlag = registeredDeliveryFlag;
    }

    /**
     *
     * @return byte
     */
    public byte getReplaceIfPresentFlag() {
        return replaceIfPresentFlag;
    }

    /**
     *
     * @param replaceIfPresentFlag byte
     */
    public void setReplaceIfPresentFlag(byte replaceIfPresentFlag) {
        this.replaceIfPresentFlag = replaceIfPresentFlag;
    }

    /**
     *
     * @return byte
     */
    public byte getDataCoding() {
        return dataCoding;
    }

    /**
     *
     * @param dataCoding byte
     */
    public void setDataCoding(byte dataCoding) {
        this.dataCoding = dataCoding;
    }

    /**
     *
     * @return byte
     */
    public byte getSmDefaultMsgId() {
        return smDefaultMsgId;
    }

    /**
     *
     * @param smDefaultMsgId byte
     */
    public void setSmDefaultMsgId(byte smDefaultMsgId) {
        this.smDefaultMsgId = smDefaultMsgId;
    }

    /**
     *
     * @return byte
     */
    public byte getSmLength() {
        return smLength;
    }

    /**
     *
     * @param smLength byte
     */
    public void setSmLength(byte smLength) {
        this.smLength = smLength;
    }

    /**
     * @return byte[]
     */
    public byte[] getBMsgContent() {
        return bMsgContent;
    }

    /**
     * 设置字节内容，同时更新 smLength
     * @param bMsgContent byte[]
     */
    public void setBMsgContent(byte[] bMsgContent) {
        this.bMsgContent = bMsgContent;
        // The cast keeps only the low 8 bits. 300 bytes of content store 44, and 200 bytes store
        // -56, which contentLength turns back into 200.
        this.smLength = (byte)(bMsgContent==null?0:bMsgContent.length);
        contentLength = smLength>=0? smLength:256+smLength;
    }

    /**
     *
     * @return String
     */
    public String getMsgContent() {
        return msgContent;
    }

    /**
     *
     * @param msgContent String
     */
    public void setMsgContent(String msgContent) {
        // Neither bMsgContent nor smLength is updated. If bytes are already present, encodeBody
        // ignores this text; otherwise encodeBody encodes it and writes its length.
        this.msgContent = msgContent;
    }

    /**
     *
     * @return String
     */
    private String getBMsgContentAsHex() {
        // Null or empty content prints as "".
        if (bMsgContent != null && bMsgContent.length > 0) {
            return HexCodec.toHexString(bMsgContent);
        } else {
            return "";
        }
    }

	@Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("SMPPDeliverMessage:[sequenceNumber=")
                .append(this.getSequenceNumberText())
                .append(",");
        sb.append("serviceType=")
                .append(this.serviceType)
                .append(",");
        sb.append("sourceAddrTon=")
                .append(this.sourceAddrTon)
                .append(",");
        sb.append("sourceAddrNpi=")
                .append(this.sourceAddrNpi)
                .append(",");
        sb.append("sourceAddr=")
                .append(this.sourceAddr )
                .append(",");
        sb.append("destAddrTon=")
            .append(this.destAddrTon)
            .append(",");
        sb.append("destAddrNpi=")
            .append(this.destAddrNpi)
            .append(",");
        sb.append("destinationAddr=")
            .append(this.destinationAddr  )
            .append(",");
        sb.append("esmClass=")
            .append(this.esmClass)
            .append(",");
        sb.append("protocolID=")
            .append(this.protocolId)
            .append(",");
        sb.append("priorityFlag=")
            .append(this.priorityFlag)
            .append(",");
        sb.append("scheduleDeliveryTime=")
            .append(this.scheduleDeliveryTime)
            .append(",");
        sb.append("validityPeriod=")
            .append(this.validityPeriod)
            .append(",");
        sb.append("registeredDeliveryFlag=")
            .append(this.registeredDeliveryFlag)
            .append(",");
        sb.append("replaceIfPresentFlag=")
            .append(this.replaceIfPresentFlag)
            .append(",");
        sb.append("dataCoding=")
            .append(this.dataCoding)
            .append(",");
        sb.append("smDefaultMsgId=")
            .append(this.smDefaultMsgId)
            .append(",");
        sb.append("smLength=")
            .append(this.smLength)
            .append(",");
        sb.append("msgContent=")
            .append(this.msgContent)
            .append(",");
        sb.append("bMsgContent=")
            .append(this.getBMsgContentAsHex())
            .append("]");

        return sb.toString();
    }

}
