package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.util.ChannelUtil;

public class DeliverResp extends SmgpMessage {

    public DeliverResp(String msgID, int sequenceID) {
        super();
        body = new ParamList();
        header = new Header();
        header.setCommandId(CmdConstants.CMD_DELIVER_RESP);
        header.setSequenceId((long) sequenceID);

        if (msgID == null) {
            msgID = "";
        }

        BytesField p1 = new BytesField();
        p1.setData(ChannelUtil.msgIdToBytes(msgID));
        body.addParam(p1);

        IntField p2 = new IntField(CmdConstants.TOTAL_LENGTH_LEN);
        p2.setValue(0);
        body.addParam(p2);


    }

    @Override
    public int decode(byte[] buff, int sz) {
        return 0;
    }
}
