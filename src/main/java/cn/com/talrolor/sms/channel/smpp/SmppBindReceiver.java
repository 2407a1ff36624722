package cn.com.talrolor.sms.channel.smpp;

/**
 * SMPP 消息. 消息描述：绑定服务器接收者
 */
public class SmppBindReceiver extends SmppBaseMessage {
    private String systemId;
    private String password;
    private String systemType;
    private byte interfaceVersion;
    private byte addrTon;
    private byte addrNpi;
    private String addressRange;

    /**
     * 0x1 is BIND_RECEIVER in SmppMessageFactory.
     */
    public SmppBindReceiver() {
        commandId = SmppMessageFactory.BIND_RECEIVER;
    }
    /**
     * 解析SmppBindReceiver ，当从 SMPP 得到一个新消息的时候
     * @param body byte[]
     */
	@Override
    protected void parseBody(byte[] body) throws Exception {
    	
        // The read order must match encodeBody exactly: three C strings, three single bytes, then
        // one C string. Failures are thrown on to decode and its caller.
        try {
            SmppBuffer bb = new SmppBuffer();
            bb.setBytes(body);
            systemId = bb.readCString();
            password = bb.readCString();
            systemType = bb.readCString();
            this.interfaceVersion = bb.readByte();
            this.addrTon = bb.readByte();
            this.addrNpi = bb.readByte();
            this.addressRange = bb.readCString();
            
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 编码 SmppBindReceiver
     * @return byte[] 返回消息主体的byte数组
     */
	@Override
    protected byte[] encodeBody() {
        // This class has no defaults. Unset strings stay null, and the version, TON and NPI bytes
        // stay 0, unlike SmppBindTransmitter. The write order mirrors parseBody.
        SmppBuffer buffer = new SmppBuffer();
        buffer.writeCString(this.systemId);
        buffer.writeCString(this.password);
        buffer.writeCString(this.systemType);
        buffer.writeByte(this.interfaceVersion);
        buffer.writeByte(this.addrTon);
        buffer.writeByte(this.addrNpi);
        buffer.writeCString(this.addressRange);
        return buffer.getBytes();
    }

    /**
     * @return String
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @param systemId String
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * @return String
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password String
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return String
     */
    public String getSystemType() {
		return systemType;
	}
    /**
     * @param systemType String
     */
	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}
    /**
     * @return byte
     */
    public byte getInterfaceVersion() {
        return interfaceVersion;
    }

    /**
     * @param interfaceVersion byte
     */
    public void setInterfaceVersion(byte interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    /**
     * @return byte
     */
    public byte getAddrTon() {
        return addrTon;
    }

    /**
     * @param addrTon byte
     */
    public void setAddrTon(byte addrTon) {
        this.addrTon = addrTon;
    }

    /**
     * @return byte
     */
    public byte getAddrNpi() {
        return addrNpi;
    }

    /**
     * @param addrNpi byte
     */
    public void setAddrNpi(byte addrNpi) {
        this.addrNpi = addrNpi;
    }

    /**
     * @return String
     */
    public String getAddressRange() {
        return addressRange;
    }

    /**
     * @param addressRange String
     */
    public void setAddressRange(String addressRange) {
        this.addressRange = addressRange;
    }

	@Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("SMPPBindReceiver:[sequenceNumber=")
                .append(this.getSequenceNumberText())
                .append(",");
        sb.append("systemId=")
                .append(this.systemId)
                .append(",");

        // The password is masked, as in the bind log line of SmppConnection.
        sb.append("password=")
                .append("******")
                .append(",");
        
        sb.append("systemType=")
                .append(this.systemType)
                .append(",");
        sb.append("interfaceVersion=")
                .append(this.interfaceVersion)
                .append(",");
        sb.append("addrTon=")
                .append(this.addrTon)
                .append(",");
        sb.append("addrNpi=")
                .append(this.addrNpi)
                .append(",");
        sb.append("addressRange=")
                .append(this.addressRange)
                .append("]");


        return sb.toString();
    }
}
