package cn.com.talrolor.sms.channel.smpp;

/**
 * SMPP 消息. 消息描述：短信下发 (deliver_sm) 响应消息
 */
public class SmppDeliverMessageResp extends SmppBaseMessage {

    private String msgId;

    public SmppDeliverMessageResp() {
        // The response id is DELIVER_SM with the top bit set.
        commandId = SmppMessageFactory.DELIVER_SM_RESP;
    }
    /**
     * 获取 SmppDeliverMessageResp 的msgId
     * @return String
     */
    public String getMsgId() {
        return msgId;
    }

    /**
     * 设置 SmppDeliverMessageResp 的msgId
     * @param msgId String
     */
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * 解析 SmppDeliverMessageResp参数 ，当从 SMPP 得到一个新消息的时候
     * @param body byte[]
     */
	@Override
    protected void parseBody(byte[] body) throws Exception {
        try {

            // Unlike the bind responses, the body is read without first checking whether it is
            // empty. Any read error is printed and swallowed, and msgId keeps its old value.
            SmppBuffer bb = new SmppBuffer();
            bb.setBytes(body);
            msgId = bb.readCString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 编码 SmppDeliverMessageResp 对象到编码的byte[]
     * @return byte[] 返回消息主体的byte数组
     */
	@Override
    protected byte[] encodeBody() {
        SmppBuffer buffer = new SmppBuffer();
        // A body of one C string, the same shape parseBody reads.
        buffer.writeCString(this.msgId);
        return buffer.getBytes();
    }

    /**
     * 返回 SmppDeliverMessageResp 消息的字符串表示
     * @return String
     */
	@Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("SMPPDeliverMessageResp:[sequenceNumber=")
                .append(this.getSequenceNumberText())
                .append(",");
        sb.append("msgId=")
                .append(this.msgId)
                .append("]");

        return sb.toString();
    }
}
