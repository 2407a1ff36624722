package cn.com.talrolor.sms.channel.smpp;

/**
 * SMPP 消息. 消息描述：绑定服务器发送者
 * <p>The gateway sends it as a transceiver bind (0x00000009); a transmitter bind (0x00000002) has
 * the same body and parses into this class too.
 */
public class SmppBindTransmitter extends SmppBaseMessage {
    private String systemId; // the user name;
    private String password; // the user pass;
    private String systemType;
    /**
     * Defaults apply only to messages built locally, and parseBody overwrites them. 0x34 is
     * interface version 3.4.
     */
    private byte   interfaceVersion = 0x034; // 默认 52
    private byte   addrTon = SmppConstants.TON_ONE; // 默认 TON=1，NPI=1
    /**
     * Only interfaceVersion has a setter here. addrTon, addrNpi and addressRange are always
     * encoded with these defaults, or null for addressRange, unless they came from parseBody.
     */
    private byte   addrNpi = SmppConstants.NPI_ONE;
    private String addressRange;

    public SmppBindTransmitter() {
        commandId = SmppMessageFactory.BIND_TRANSCEIVER;
    }

    /**
     * 构造 SmppBindTransmitter，包含用户登录信息
     * 会生成序列号
     * @param systemId String
     * @param password String
     */
    public SmppBindTransmitter(String systemId, String password) {
        // Unlike the no-argument constructor used by the factory, this one draws a fresh sequence
        // number. The other leaves it at 0 until decode reads it from the header.
        commandId = SmppMessageFactory.BIND_TRANSCEIVER;
        this.systemId = systemId;
        this.password = password;
        this.sequenceNumber = SmppIdGenerator.nextSequenceNumber();
    }

    /**
     * 解析SmppBindTransmitter参数 ，当从SMS得到一个消息
     * @param body byte[]
     */
	@Override
    protected void parseBody(byte[] body) throws Exception {
        // The field order must match encodeBody. Errors, such as a truncated body, are thrown on
        // to decode and its caller.
        try {
            SmppBuffer bb = new SmppBuffer();
            bb.setBytes(body);
            this.systemId = bb.readCString();
            this.password = bb.readCString();
            this.systemType = bb.readCString();
            this.interfaceVersion = bb.readByte();
            this.addrTon = bb.readByte();
            this.addrNpi = bb.readByte();
            this.addressRange = bb.readCString();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 编码 SmppBindTransmitter
     * @return byte[] 返回消息主体的byte数组
     */
	@Override
    protected byte[] encodeBody() {
        // systemType and addressRange stay null unless parseBody or setSystemType filled them.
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

	@Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("SMPPBindTransmitter:[sequenceNumber=")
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
