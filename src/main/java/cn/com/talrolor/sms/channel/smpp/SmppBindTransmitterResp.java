package cn.com.talrolor.sms.channel.smpp;

/**
 * SMPP 消息. 消息描述：绑定服务器发送者响应消息
 */
public class SmppBindTransmitterResp extends SmppBaseMessage {

    private String systemId; // the user name;

    /**
     * The response id is BIND_TRANSCEIVER with the top bit set, answering the bind the gateway sends.
     */
    public SmppBindTransmitterResp() {
        commandId = SmppMessageFactory.BIND_TRANSCEIVER_RESP;
    }
    /**
     * 获取 SmppBindTransmitterResp 的systemId
     * @return String
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * 设置 SmppBindTransmitterResp 的systemId
     * @param systemId String
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * 解析 SmppBindTransmitterResp参数 ，当从 SMPP 得到一个新消息的时候
     * @param body byte[]
     */
	@Override
    protected void parseBody(byte[] body) throws Exception {
        try {
            // A bind response may arrive with no body. Then systemId keeps its current value,
            // which is null on a fresh instance.
            if (body != null && body.length > 0) {
                SmppBuffer bb = new SmppBuffer();
                bb.setBytes(body);
                systemId = bb.readCString();
            }
        } catch (Exception ex) {
            // Read errors are printed and swallowed, so decode still reports success.
            ex.printStackTrace();
        }
    }

    /**
     * 编码 SmppBindTransmitterResp 对象到编码的byte[]
     * @return byte[] 返回消息主体的byte数组
     */
	@Override
    protected byte[] encodeBody() {
        // A body of one C string, matching what parseBody reads.
        SmppBuffer buffer = new SmppBuffer();
        buffer.writeCString(this.systemId);
        return buffer.getBytes();
    }

    /**
     * 返回 SmppBindTransmitterResp 消息的字符串表示
     * @return String
     */
	@Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("SMPPBindTransmitterResp:[sequenceNumber=")
                .append(this.getSequenceNumberText())
                .append(",");
        sb.append("commandStatus=")
                .append(this.commandStatus);

        sb.append(",systemId=")
            .append(this.systemId)
            .append("]");

        return sb.toString();
    }
}
