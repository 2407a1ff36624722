/*
 * Turns a raw SMPP byte buffer into a message object. parse reads command_id at offset 4 of the
 * 16-byte header and picks the matching SmppBaseMessage subclass. That instance's decode then
 * reads the whole header and hands the body to its parseBody. The constants are the command_id
 * values used both for this dispatch and by the message classes' constructors.
 */
package cn.com.talrolor.sms.channel.smpp;

/**
 * SMPP Message 工厂类，仅仅包含一个解析SMPP消息的静态方法: parse(byte[]).
 * parse 返回一个 SmppBaseMessage 子类实例， 包含解析后的变量值.
 */

public class SmppMessageFactory {

	/**
	 * Each response id is its request id with the top bit set, for example SUBMIT_SM 0x00000004
	 * and SUBMIT_SM_RESP 0x80000004.
	 */
	public static final int BIND_RECEIVER            = 0x00000001; // 绑定接收方
    public static final int BIND_RECEIVER_RESP       = 0x80000001; // 绑定接收方响应
    public static final int BIND_TRANSMITTER         = 0x00000002; // 绑定发送方
    public static final int BIND_TRANSMITTER_RESP    = 0x80000002; // 绑定发送方响应
    public static final int BIND_TRANSCEIVER         = 0x00000009; // 绑定收发方
    public static final int BIND_TRANSCEIVER_RESP    = 0x80000009; // 绑定收发方响应
    
    public static final int SUBMIT_SM     = 0x00000004; // 提交短信，此消息 MT
    public static final int SUBMIT_SM_RESP     = 0x80000004; // 提交短信，此消息的响应
    public static final int DELIVER_SM     = 0x00000005; // 提交短信，MO （手机用户的信息）
    public static final int DELIVER_SM_RESP    = 0x80000005; // 提交短信应答，MO （手机用户的信息）
    
    public static final int ENQUIRE_LINK = 0x00000015; // 保持链接
    public static final int ENQUIRE_LINK_RESP = 0x80000015; // 保持链接响应消息

    public static final int UNBIND           = 0x00000006; // 取消绑定
    public static final int UNBIND_RESP      = 0x80000006; // 取消绑定响应消息

    /**
     * GENERIC_NACK is the top bit alone, with no request id beneath it.
     */
    public static final int GENERIC_NACK             = 0x80000000; // SMPP，general nack

    /**
     * 解析从 SMPP 接口获得的原始消息.
     * <p>未知的命令返回 command_id 为 GENERIC_NACK 的 SmppBaseMessage；
     * 输入为空或短于消息头时返回 null
     * @param buffer byte[] 从 SMPP 接口中获得的原始消息.
     * @return SmppBaseMessage Smpp Message
     */
    public static SmppBaseMessage parse(byte[] buffer) throws Exception{
        // Null or header-short input returns null rather than a message, so callers must check for
        // null before use.
        if (buffer == null)
            return null;

        if (buffer.length < SmppBaseMessage.HEADER_LENGTH) {
            return null;
        }
        // The length value read here is discarded; decode reads command_length again and checks it
        // against the buffer.
        SmppCodec.bytesToInt(buffer, 0);
        int commandId = SmppCodec.bytesToInt(buffer,4);
        SmppBaseMessage baseMsg = null;

        // Each id maps to a fresh instance, so no parsed state is shared between calls.
        switch (commandId) {
            // A transmitter and a transceiver bind have the same body, and so have their responses.
            case SmppMessageFactory.BIND_TRANSMITTER_RESP:
            case SmppMessageFactory.BIND_TRANSCEIVER_RESP: {
                baseMsg = new SmppBindTransmitterResp();
                break;
            }
            case SmppMessageFactory.BIND_TRANSMITTER:
            case SmppMessageFactory.BIND_TRANSCEIVER: {
            	baseMsg = new SmppBindTransmitter();
                break;
            }
            case SmppMessageFactory.BIND_RECEIVER_RESP :{
            	baseMsg = new SmppBindReceiverResp();
            	break;
            }
            case SmppMessageFactory.BIND_RECEIVER : {
            	baseMsg = new SmppBindReceiver();
            	break;
            }
            case SmppMessageFactory.SUBMIT_SM_RESP : {
                baseMsg = new SubmitMessageResp();
                break;
            }
            case SmppMessageFactory.SUBMIT_SM : {
                baseMsg = new SubmitMessage();
                break;
            }

            case SmppMessageFactory.DELIVER_SM : {
                baseMsg = new SmppDeliverMessage();
                break;
            }
            case SmppMessageFactory.DELIVER_SM_RESP : {
            	baseMsg = new SmppDeliverMessageResp();
            	break;
            }
            case SmppMessageFactory.ENQUIRE_LINK : {
            	baseMsg = new EnquireLink();
            	break;
            }
            case SmppMessageFactory.ENQUIRE_LINK_RESP : {
            	baseMsg = new EnquireLinkResp();
            	break;
            }
            case SmppMessageFactory.UNBIND : {
            	baseMsg = new UnbindMessage();
            	break;
            }
            case SmppMessageFactory.UNBIND_RESP : {
            	baseMsg = new UnbindMessageResp();
            	break;
            }
            // An unrecognised id gets a bare SmppBaseMessage whose parseBody ignores the body.
            default : {
                baseMsg = new SmppBaseMessage();
                baseMsg.setCommandId(SmppMessageFactory.GENERIC_NACK);
            }
        }


        // decode rereads all four header fields from the buffer, including command_id. Its boolean
        // result is not checked, so if command_length is below 16 or past the buffer end, the
        // message comes back with header fields set and no body parsed. Exceptions from parseBody
        // propagate out of parse.
        baseMsg.decode(buffer);
        return baseMsg;
    }
}
