package cn.com.talrolor.sms.channel.smpp;

/**
 * SMPP 消息. 消息描述：绑定服务器接收者响应消息
 */
public class SmppBindReceiverResp extends SmppBaseMessage {

    private String systemId;

    /**
     * The response id is BIND_RECEIVER with the top bit set, as SMPP does for every response.
     */
    public SmppBindReceiverResp() {
        commandId = SmppMessageFactory.BIND_RECEIVER_RESP;
    }
    /**
     * 获取 SmppBindReceiverResp 的systemId
     * @return String
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * 设置 SmppBindReceiverResp 的systemId
     * @param systemId String
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * 解析 SmppBindReceiverResp参数 ，当从 SMPP 得到一个新消息的时候
     * @param body byte[]
     */
	@Override
    protected void parseBody(byte[] body) throws Exception {
        try {
            // A response may arrive with no body. In that case systemId keeps its current value,
            // which is null on a fresh instance.
            if (body != null && body.length > 0) {
                SmppBuffer bb = new SmppBuffer();
                bb.setBytes(body);
                systemId = bb.readCString();
            }
        } catch (Exception ex) {
            // Read errors are thrown on to decode and its caller.
            throw ex;
        }
    }

    /**
     * 编码 SmppBindReceiverResp 对象到编码的byte[]
     * @return byte[] 返回消息主体的byte数组
     */
	@Override
    protected byte[] encodeBody() {
        // A body of one C string, the same shape parseBody expects.
        SmppBuffer buffer = new SmppBuffer();
        buffer.writeCString(this.systemId);
        return buffer.getBytes();
    }

    /**
     * 返回 SmppBindReceiverResp 消息的字符串表示
     * @return String
     */
	@Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("SMPPBindReceiverResp:[sequenceNumber=")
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
