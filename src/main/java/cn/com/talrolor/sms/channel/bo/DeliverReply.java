/*
 * Serializable holder for an inbound message: called and calling numbers, raw content bytes,
 * message id and encoding, filled either by the five-argument constructor or field by field
 * through setters.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class DeliverReply implements Serializable
{
    private static final long serialVersionUID = -4217846464711000425L;
    private String callMdn = "";
    private String mdn = "";
    private byte[] contentByte = null;
    private String msgFmt;
    private String msgId;

    public DeliverReply()
    {
        super();
    }

    /**
     * Argument order is mdn, content, callMdn, msgId, msgFmt, which differs from the field order;
     * both number arguments are Strings, so swapping them still compiles.
     */
    public DeliverReply(String mdn, byte[] content, String callMdn,
            String msgId, String msgFmt)
    {
        super();
        // 被叫号码
        this.mdn = mdn;
        // 消息
        this.contentByte = content;
        // 主叫号码
        this.callMdn = callMdn;
        this.msgId = msgId;
        // 消息编码
        this.msgFmt = msgFmt;
    }

    public byte[] getContentByte()
    {
        return contentByte;
    }

    public void setContentByte(byte[] contentByte)
    {
        this.contentByte = contentByte;
    }

    public String getCallMdn()
    {
        return callMdn;
    }

    public void setCallMdn(String callMdn)
    {
        this.callMdn = callMdn;
    }

    public String getMdn()
    {
        return mdn;
    }

    public void setMdn(String mdn)
    {
        this.mdn = mdn;
    }

    public String getMsgFmt()
    {
        return msgFmt;
    }

    public void setMsgFmt(String msgFmt)
    {
        this.msgFmt = msgFmt;
    }

    public String getMsgId()
    {
        return msgId;
    }

    public void setMsgId(String msgId)
    {
        this.msgId = msgId;
    }
}
