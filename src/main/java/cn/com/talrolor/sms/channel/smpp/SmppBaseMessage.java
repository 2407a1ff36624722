package cn.com.talrolor.sms.channel.smpp;

/**
 * SMPP 消息的基类
 * <p>SmppBaseMessage是所有其他 SMPP 消息类的超类. <br>
 * <p>SMPP 消息由以下几个部分组成： <br>
 * - 16 字节的消息头<br>
 * - 消息体<br>
 * 基于上面的特性本类提供了如下能力 <br>
 * - decode功能，输入一个byte流，解析消息头部分，继承类定义parseBody功能，解析消息体部分 <br>
 * - encode功能，继承类应该提供所有属性，以做出消息头的byte流，继承消息应该提供encodeBody功能，做出消息体的byte流，基类接着组合他们，返回一个byte流，表示整个SMPP消息 <br>
 * - 消息属性的通用定义，例如sequenceNumber，command id，... <br>
 * <p>具体消息的消息体参数由子类定义
 */
public class SmppBaseMessage implements SmppPdu {
    /** 消息头部的长度 */
    public final static int HEADER_LENGTH = 16; // SMPP 消息头部的长度

    /** 消息长度，包括消息头部长度和消息体长度 */
    protected int commandLength = 0;
    /** 消息的ID，本类定义消息的公共描述，具体的子类消息扩展这个ID的定义 */
    protected int commandId     = 0;
    /** 消息的状态，仅仅应答消息需要这个字段表明消息请求处理状态 */
    protected int commandStatus = 0;
    /** 消息请求序列号 */
    protected int sequenceNumber = 0;

    /**
     * 解析输入 byte 流的消息头部分，同时调用parseBody()进行消息体的解析
     * @param buffer 需要被解析的 byte 流
     * @return boolean 表示解析结果
     */
    public boolean decode(byte[] buffer) throws Exception {
        if (buffer == null)
            return false;

        // Fewer than 16 bytes cannot hold the four header fields, so this returns before any field
        // is touched and the previous values stay.
        if (buffer.length < HEADER_LENGTH){
            return false;
        }
        // The header is four 4-byte integers at offsets 0, 4, 8 and 12. All four are stored before
        // the length check, so a rejected buffer still overwrites them.
        commandLength = SmppCodec.bytesToInt(buffer, 0);
        commandId = SmppCodec.bytesToInt(buffer,4);
        commandStatus = SmppCodec.bytesToInt(buffer,8);
        sequenceNumber = SmppCodec.bytesToInt(buffer,12);
        // The declared length must cover at least the header and fit inside the buffer. Bytes past
        // commandLength are ignored, so a buffer holding two PDUs decodes only the first.
        if (commandLength < HEADER_LENGTH || commandLength > buffer.length) {
            return false;
        }
        // The body length is commandLength minus 16. For example, a declared length of 40 gives a
        // 24-byte body, and a length of exactly 16 gives an empty body that parseBody still
        // receives.
        byte[] body = new byte[commandLength - HEADER_LENGTH];
        System.arraycopy(buffer, HEADER_LENGTH, body, 0,commandLength -HEADER_LENGTH);
        // Subclasses see only the body bytes. Anything parseBody throws leaves decode without
        // returning true.
        parseBody(body);
        return true;
    };

    /**
     * 本方法把消息对象转换成一个byte stream 消息,
     * 消息主体由 encodeBody() 编码.
     * @return byte[]
     */
    @Override
    public byte[] encode() {
        byte[] body =  encodeBody();
        // commandLength is always recomputed from the encoded body, replacing any value from
        // setCommandLength or decode.
        commandLength = body.length + HEADER_LENGTH;
        byte[] data = new byte[commandLength];
        SmppCodec.intToBytes(commandLength, data, 0);

        SmppCodec.intToBytes(commandId, data, 4);
        SmppCodec.intToBytes(commandStatus, data, 8);
        SmppCodec.intToBytes(sequenceNumber, data, 12);
        // The body follows the header, in the same layout decode reads back.
        System.arraycopy(body,0,data,HEADER_LENGTH,body.length);
        return data;
    };

    /**
     * 本方法把byte stream 的消息主体解析为对象实例.
     * <p>由子类具体定义parseBody方法
     * @param body byte[]
     */
    protected void parseBody(byte[] body) throws Exception {};

    /**
     * 本方法获取对象实例的属性，编码为byte stream 的消息主体.
     * <p>由子类具体定义encodeBody方法
     * @return byte[]
     */
    protected byte[] encodeBody() {
        return new byte[0];
    };

    /**
     * 当手机号没有以86开头的时候，转化为国际手机号码，即加上86
     * 例如13923232233转化为8613923232233
     * @param shortMobile String
     * @return String
     */
    protected String toInternationalMobile(String shortMobile) {
        // Null, empty or blank input gives "" rather than a bare "86".
        if (shortMobile == null || shortMobile.trim().length() == 0) {
            return "";
        }
        // Only the prefix is tested, so any number already starting with 86 is returned unchanged.
        // "+8613923232233" only loses the plus sign.
        if (shortMobile.startsWith("86")) {
            return shortMobile;
        } else if (shortMobile.startsWith("+86")) {
            return shortMobile.substring(1);
        } else {
            return "86" + shortMobile;
        }
    }

    /**
     * 当手机号以86开头的时候，转化为国内手机号码，即去掉86
     * 例如8613923232233转化为13923232233
     * @param longMobile String
     * @return String
     */
    protected String stripCountryCode(String longMobile) {
        // Null, empty or blank input gives "".
        if (longMobile == null || longMobile.trim().length() == 0) {
            return "";
        }
        // The first two digits are removed whenever they are 86, whether or not they were added as
        // a country code.
        if (longMobile.startsWith("86")) {
            return longMobile.substring(2);
        } else if (longMobile.startsWith("+86")) {
            return longMobile.substring(3);
        } else {
            return longMobile;
        }
    }

    /**
     * 返回消息命令的命令ID (command_id)，取决于子类的内容，
     * 例如 SubmitMessageResp 此命令 ID可能是0x80000004
     * @return int
     */
    public int getCommandId() {
        return commandId;
    }

    /**
     * 设置此命令的 ID (command_id)
     * @param commandId int
     */
    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    /**
     * 返回此 Smpp 消息的长度 (id: command_length)
     * @return int
     */
    public int getCommandLength() {
        return commandLength;
    }

    /**
     * 设置消息长度。 encode() 会重新计算消息长度。
     * @param commandLength int
     */
    public void setCommandLength(int commandLength) {
        this.commandLength = commandLength;
    }

    /**
     * 返回命令状态（command_status）
     * @return int
     */
    public int getCommandStatus() {
        return commandStatus;
    }

    /**
     * 设置命令状态（command_status）
     * @param commandStatus int
     */
    public void setCommandStatus(int commandStatus) {
        this.commandStatus = commandStatus;
    }

    /**
     * 返回此 SMPP 消息的序列号 (sequence_number)
     * @return int
     */
    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * 设置此 SMPP 消息的序列号 (sequence_number)
     * @param sequenceNumber int
     */
    @Override
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * 获得此命令的 sequence_number 的 4 字节表示
     * @return byte[]
     */
    @Override
    public byte[] getSequenceBytes() {
        // Four bytes in the same form as header offset 12.
        byte[] seqBytes = new byte[4];
        SmppCodec.intToBytes(sequenceNumber, seqBytes, 0);
        return seqBytes;
    }

    @Override
	public void setSequenceBytes(byte[] sequenceBytes){

	}

    /**
     * 获得此命令的序列号 sequence_number 的字符串格式
     * @return String
     */
    public String getSequenceNumberText() {

        StringBuffer s = new StringBuffer();

        // The sequence number fills the last four bytes of an 8-byte array, and the first four
        // stay zero.
        byte[] intBytes = new byte[8];

        System.arraycopy(SmppCodec.toByteArray(sequenceNumber),0, intBytes, 4, 4);

        s.append(SmppCodec.bytesToString(intBytes));

        return s.toString();
    }

    /**
     * 返回此消息的String表示
     * @return String
     */
    @Override
    public String toString(){
        StringBuffer s = new StringBuffer();
        s.append("SMPPBaseMessage:[sequenceNumber=")
            .append(this.getSequenceNumberText())
            .append(",")
            .append("commandId=")
            .append(this.commandId)
            .append(",")
            .append("commandStatus=")
            .append(this.commandStatus)
            .append("]");
        return s.toString();
    }

}
