/*
 * Encodes and decodes the fixed 12-byte message header: total length, command id and sequence id,
 * in that order. Each is a 4-byte big-endian IntField. SmgpMessage sets the total length just
 * before encode. Each message's decode calls decode here before it checks the command id.
 */
package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.cmpp.PduFormatter;

public class Header extends PduFormatter  {

    public IntField getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totallength) {
        this.totalLength.setValue(totallength);
    }

    public IntField getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandid) {
        this.commandId.setValue(commandid);
    }

    public IntField getSequenceId() {
        return sequenceId;
    }

    /**
     * The cast keeps the low 32 bits of the long, so values above Integer.MAX_VALUE turn negative.
     */
    public void setSequenceId(long sequenceid) {
        this.sequenceId.setValue((int) sequenceid);
    }

    private IntField totalLength = new IntField(CmdConstants.TOTAL_LENGTH_LEN);
    private IntField commandId = new IntField(CmdConstants.COMMAND_ID_LEN);
    private IntField sequenceId = new IntField(CmdConstants.SEQUENCE_ID_LEN);

    @Override
    public byte[] encode() {
        // Byte offsets 0, 4 and 8 match the order in which decode reads the fields.
        byte[] ret = new byte[12];
        System.arraycopy(totalLength.encode(), 0, ret, 0, 4);
        System.arraycopy(commandId.encode(), 0, ret, 4, 4);
        System.arraycopy(sequenceId.encode(), 0, ret, 8, 4);
        return ret;
    }

    @Override
    public int decode(byte[] buff, int sz) {
        byte[] tmpBuff = new byte[sz];
        int pos = 0;

        if (sz < getLength()) {
            return -1;
        }

        pos = 0;
        // Each step copies the rest of buff to the front of tmpBuff so the next field decodes from
        // index 0.
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        totalLength.decode(tmpBuff, 4);
        // A length whose first byte has its top bit set decodes as a negative int; 255 is added to
        // such a value.
        if(totalLength.getValue() < 0 ){
            totalLength.setValue(255 + totalLength.getValue());
        }
        pos += 4;
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        commandId.decode(tmpBuff, 4);
        pos += 4;
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        sequenceId.decode(tmpBuff, 4);
        pos += 4;

        // Returns the fixed 12 rather than pos, which also ends at 12.
        return getLength();
    }

    @Override
    public int getLength() {
        return 3*4;
    }
}
