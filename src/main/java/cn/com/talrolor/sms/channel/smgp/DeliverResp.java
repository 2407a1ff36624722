/*
 * Builds the reply to a deliver message. It holds the header with the caller's sequence id, then
 * the message id bytes from ChannelUtil.msgIdToBytes, then a 4-byte status of 0. decode reads
 * nothing and returns 0.
 */
package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.util.ChannelUtil;

public class DeliverResp extends SmgpMessage {

    public DeliverResp(String msgID, int sequenceID) {
        super();
        body = new ParamList();
        header = new Header();
        header.setCommandId(CmdConstants.CMD_DELIVER_RESP);
        header.setSequenceId(sequenceID);

        // A null id is replaced by an empty string before it reaches msgIdToBytes.
        if (msgID == null) {
            msgID = "";
        }

        BytesField msgIdField = new BytesField();
        msgIdField.setData(ChannelUtil.msgIdToBytes(msgID));
        body.addParam(msgIdField);

        IntField status = new IntField(CmdConstants.TOTAL_LENGTH_LEN);
        status.setValue(0);
        body.addParam(status);


    }

    @Override
    public int decode(byte[] buff, int sz) {
        return 0;
    }
}
