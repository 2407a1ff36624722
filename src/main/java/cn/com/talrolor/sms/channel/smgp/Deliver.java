/*
 * Parses an incoming deliver message into nine body fields. They are added to body in wire order,
 * which lets the getters read them by index 0 to 8. decode checks the header, then moves a cursor
 * pos through the body. Before each field it copies the rest of the buffer to the front of
 * bodyBuff, so every field decodes from index 0. A getter throws IndexOutOfBoundsException if
 * decode has not added the field it reads.
 */
package cn.com.talrolor.sms.channel.smgp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deliver extends SmgpMessage {
    private static final Logger log = LoggerFactory.getLogger(Deliver.class);
    /** byte that ends the source and destination address fields **/
    public byte TERMINATOR;

    public Deliver() {
        header = new Header();
        body = new ParamList();
    }

    public byte[] getMsgId() {
        return ((BytesField)body.getParam(0)).getData();
    }
    public long getIsReport() {
        return ((IntField)body.getParam(1)).getValue();
    }
    public long getMsgFormat() {
        return ((IntField)body.getParam(2)).getValue();
    }
    public String getRecvTime() {
        return ((StringField)body.getParam(3)).getValue();
    }
    public String getSrcTerminalId() {
        return ((StringField)body.getParam(4)).getValue();
    }
    public String getDestId() {
        return ((StringField)body.getParam(5)).getValue();
    }
    /**
     * Read from a single byte, so the value is 0 to 255.
     */
    public long getMsgLength() {
        return ((IntField)body.getParam(6)).getValue();
    }
    public byte[] getMsgContent() {
        return ((BytesField)body.getParam(7)).getData();
    }
    public String getReserve() {
        return ((StringField)body.getParam(8)).getValue();
    }

    @Override
    public int decode(byte[] buff, int sz) {
        byte[] headBuff = new byte[sz];
        int pos = 0;

        if (sz < header.getLength()) {
            return -1;
        }

        // Only the first 16 bytes go into headBuff; the header reads 12 of them.
        System.arraycopy(buff, pos, headBuff, 0, 16);
        header.decode(headBuff, header.getLength());
        pos += header.getLength();

        if (header.getCommandId().getValue() !=CmdConstants.CMD_DELIVER) {
            return -2;
        }

        // A buffer shorter than the declared total length is rejected before any body field is
        // read.
        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }

        BytesField msgID = new	BytesField();
        IntField isReport = new IntField(CmdConstants.IS_REPORT_LEN);
        IntField msgFormat = new IntField(CmdConstants.MSG_FORMAT_LEN);
        StringField recvTime = new StringField(CmdConstants.RECV_TIME_LEN);
        StringField srcTerminalId = new StringField(CmdConstants.SRC_TERMINAL_ID_LEN);
        StringField destId = new StringField(CmdConstants.DEST_ID_LEN);
        IntField msgLength = new IntField(CmdConstants.MSG_FORMAT_LEN);
        BytesField msgContent = new	BytesField();
        StringField reserve = new StringField(CmdConstants.RESERVE_LEN);

        byte[] bodyBuff;
        // Sized sz - 12, the body part; each later copy of sz - pos bytes fits because pos only
        // grows.
        bodyBuff = new byte[sz - pos];

        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        // Message id: 10 raw bytes, kept as-is.
        msgID.decode(bodyBuff, CmdConstants.MSG_ID_FIELD_LEN);
        pos += CmdConstants.MSG_ID_FIELD_LEN;
        body.addParam(msgID);
        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        isReport.decode(bodyBuff,isReport.getLength());
        pos += isReport.getLength();
        body.addParam(isReport);
        log.debug("------> isReport: " + isReport.getValue());

        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        msgFormat.decode(bodyBuff, msgFormat.getLength());
        pos += msgFormat.getLength();
        body.addParam(msgFormat);

        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        recvTime.decode(bodyBuff,recvTime.getLength());
        pos += recvTime.getLength();
        body.addParam(recvTime);

        // Source address: bytes are scanned up to the first TERMINATOR byte, at most 21. The loop
        // leaves srcTerminalIdLen at the index where it stopped, so five bytes then a terminator
        // give 5, and no terminator gives 20.
        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        byte[] srcTerminalIdBuff = new byte[CmdConstants.SRC_TERMINAL_ID_LEN];
        int srcTerminalIdLen = 0;
        for (int i = 0; i < CmdConstants.SRC_TERMINAL_ID_LEN; i++ ) {
            srcTerminalIdLen = i;
            if(bodyBuff[i] == TERMINATOR){
                break;
            }
            srcTerminalIdBuff[i] = bodyBuff[i];
        }
        byte[] srcTerminalIdBytes = new byte[srcTerminalIdLen];//源号码
        System.arraycopy(srcTerminalIdBuff, 0, srcTerminalIdBytes, 0, srcTerminalIdLen);
        // The string takes srcTerminalIdLen bytes, but pos moves by the fixed 21-byte width, so
        // the next field starts at the same offset wherever the terminator fell.
        srcTerminalId.decode(bodyBuff,srcTerminalIdLen);
        pos +=srcTerminalId.getLength();
        body.addParam(srcTerminalId);

        // Destination address: same terminator scan and same fixed 21-byte step as the source
        // address.
        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        byte[] destIdBuff = new byte[CmdConstants.DEST_ID_LEN];
        int destIdLen = 0;
        for (int i = 0; i < CmdConstants.DEST_ID_LEN; i++ ) {
            destIdLen = i;
            if(bodyBuff[i] == TERMINATOR){
                break;
            }
            destIdBuff[i] = bodyBuff[i];
        }
        byte[] destIdBytes = new byte[destIdLen];//目标号码
        System.arraycopy(destIdBuff, 0, destIdBytes, 0, destIdLen);
        destId.decode(bodyBuff,destIdLen);
        pos += destId.getLength();
        body.addParam(destId);

        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        // The content length is one byte read unsigned, so len ranges from 0 to 255.
        msgLength.decode(bodyBuff, msgLength.getLength());
        pos += msgLength.getLength();
        body.addParam(msgLength);

        log.debug("------> msgLength: " + msgLength.getValue());
        int len = msgLength.getValue();

        // Rejects a length that would run past sz. The fields read so far stay in body when -1 is
        // returned here.
        if (len < 0 || len > sz - pos) {
            return -1;
        }

        // Only len bytes are copied; the bound check above keeps this copy inside both buff and
        // bodyBuff.
        System.arraycopy(buff, pos, bodyBuff, 0, len);
        msgContent.decode(bodyBuff, len);

        pos += msgLength.getValue();
        body.addParam(msgContent);

        // Reserve: the 8 bytes after the content.
        System.arraycopy(buff, pos, bodyBuff, 0, sz - pos);
        reserve.decode(bodyBuff,reserve.getLength());
        pos += reserve.getLength();
        body.addParam(reserve);

        // pos is 12 + 10 + 1 + 1 + 14 + 21 + 21 + 1 + len + 8 = 89 + len; for 5 content bytes
        // decode returns 94.
        return pos;
    }
}
