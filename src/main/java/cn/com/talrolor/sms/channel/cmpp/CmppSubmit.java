/*
 * Builds an outgoing CMPP submit packet in its constructor. The header gets the SUBMIT command id
 * and the caller's sequence id. The body is filled by a fixed series of addPart calls with numeric
 * fields and fixed-width string fields. Null string arguments become empty strings before use, and
 * several fields are set to constants rather than to arguments. The content length is computed
 * from MSG_CONTENT and MSG_FMT. The instance is only assembled here; its parse method reads
 * nothing.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.io.UnsupportedEncodingException;

/**
 * cmpp 发送数据组装
 */
public class CmppSubmit extends CmppMessage {

    /**
     * 带参数构造器
     *
     * @param msgId 消息ID
     * @param registered_Delivery 是否为状态报告
     * @param msgLevel 消息级别
     * @param SERVICE_ID 业务标识
     * @param FEE_USERTYPE 计费用户类型
     */
    public CmppSubmit(int msgId,
            int registered_Delivery,
            int msgLevel,
            String SERVICE_ID,
            int FEE_USERTYPE,
            String FEE_terminal_ID,
            int FEE_terminal_TYPE,
            int MSG_FMT,
            String MSG_SRC,
            String FEE_TYPE,
            String FEE_CODE,
            String VALID_TIME,
            String AT_TIME,
            String Src_Id,
            int DESTUSR_TL,
            String Dest_terminal_Id,
            int dest_terminal_type,
            int MSG_LENGTH,
            String MSG_CONTENT,
            String RESERVE,
            long sequenceId) {

        // body and header come from CmppMessage and must be created before any addPart call or
        // header setter below.
        body = new CmppBody();
        header = new CmppHeader();
        header.setCommandId(CmppConstants.SUBMIT);
        header.setSequenceId(sequenceId);
        StringBuffer buff = new StringBuffer();

        // 消息ID
        NumericField msg_Id = new NumericField(4);
        // The 8-byte message id slot is written as two 4-byte numeric parts. This first part is
        // always 0 and the second carries msgId, so msgId 7 is written as 00 00 00 00 00 00 00 07.
        msg_Id.setValue(0);
        body.addPart(msg_Id);

        // Msg_Id
        msg_Id = new NumericField(4);
        msg_Id.setValue(msgId);
        body.addPart(msg_Id);

        buff.append("Msg_Id:" + msgId + "-" + msgId + "\t");

        // 相同Msg_Id的消息总条数
        NumericField pk_total = new NumericField(1);
        // Pk_total and Pk_number are both fixed at 1, so every submit built here is encoded as a
        // single part.
        pk_total.setValue(1);
        body.addPart(pk_total);

        buff.append("Pk_total:2" + "\t");

        // 相同Msg_Id的消息序号
        NumericField pk_number = new NumericField(1);
        pk_number.setValue(1);
        body.addPart(pk_number);

        buff.append("Pk_number:1" + "\t");

        // 是否要求返回状态确认报告
        NumericField registeredDelivery = new NumericField(1);
        registeredDelivery.setValue(registered_Delivery);
        body.addPart(registeredDelivery);

        buff.append("Registered_Delivery:" + registered_Delivery + "\t");

        // 信息级别
        NumericField msgLevelF = new NumericField(1);
        msgLevelF.setValue(msgLevel);
        body.addPart(msgLevelF);

        buff.append("Msg_level:" + msgLevel + "\t");

        // 业务类型
        if (SERVICE_ID == null) {
            SERVICE_ID = "";
        }

        // A null SERVICE_ID was turned into an empty string above, as is done for every string
        // argument, so setText never receives null.
        StringField serviceId = new StringField(10);
        serviceId.setText(SERVICE_ID);
        body.addPart(serviceId);

        buff.append("Service_Id:" + SERVICE_ID + "\t");

        // 计费用户类型字段
        NumericField feeUserType = new NumericField(1);
        feeUserType.setValue(FEE_USERTYPE);
        body.addPart(feeUserType);

        buff.append("Fee_UserType:" + FEE_USERTYPE + "\t");

        // 计费号码
        if (FEE_terminal_ID == null) {
            FEE_terminal_ID = "";
        }

        StringField FEE_terminal_Id = new StringField(21);
        FEE_terminal_Id.setText(FEE_terminal_ID);
        body.addPart(FEE_terminal_Id);

        buff.append("Fee_terminal_Id:" + FEE_terminal_ID + "\t");

        // GSM协议类型
        NumericField TP_pId = new NumericField(1);
        // TP_pId and TP_udhi are fixed at 64 and 0 for every submit, whatever the arguments are.
        TP_pId.setValue(64);
        body.addPart(TP_pId);

        buff.append("TP_pId:64" + "\t");

        // 是否用Up_Head标志
        NumericField TP_udhi = new NumericField(1);
        TP_udhi.setValue(0);
        body.addPart(TP_udhi);

        buff.append("TP_udhi:0" + "\t");

        // 信息内容编码
        NumericField MSG_Fmt = new NumericField(1);
        MSG_Fmt.setValue(MSG_FMT);
        body.addPart(MSG_Fmt);

        buff.append("Msg_Fmt:" + MSG_FMT + "\t");

        // 发送源
        if (MSG_SRC == null) {
            MSG_SRC = "";
        }

        StringField msgSrc = new StringField(6);
        msgSrc.setText(MSG_SRC);
        body.addPart(msgSrc);

        buff.append("Msg_src:" + MSG_SRC + "\t");

        // 资费类别
        if (FEE_TYPE == null) {
            FEE_TYPE = "";
        }

        StringField feeType = new StringField(2);
        feeType.setText(FEE_TYPE);
        body.addPart(feeType);

        buff.append("FeeType:" + FEE_TYPE + "\t");

        // 资费代码
        if (FEE_CODE == null) {
            FEE_CODE = "";
        }

        StringField feeCode = new StringField(6);
        feeCode.setText(FEE_CODE);
        body.addPart(feeCode);

        buff.append("FeeCode:" + FEE_CODE + "\t");

        // 资费有效时间
        if (VALID_TIME == null) {
            VALID_TIME = "";
        }

        StringField validTime = new StringField(17);
        validTime.setText(VALID_TIME);
        body.addPart(validTime);

        buff.append("ValId_Time:" + VALID_TIME + "\t");

        // 定时发送时间
        if (AT_TIME == null) {
            AT_TIME = "";
        }

        StringField atTime = new StringField(17);
        atTime.setText(AT_TIME);
        body.addPart(atTime);

        buff.append("At_Time:" + AT_TIME + "\t");

        // 源号码
        if (Src_Id == null) {
            Src_Id = "";
        }

        StringField srcId = new StringField(21);
        srcId.setText(Src_Id);
        body.addPart(srcId);

        buff.append("Src_Id:" + Src_Id + "\t");

        // 短消息目标数目
        NumericField destUsrTl = new NumericField(1);
        destUsrTl.setValue(DESTUSR_TL);
        body.addPart(destUsrTl);

        buff.append("DestUsr_tl:" + DESTUSR_TL + "\t");

        // 目标终端号码
        if (Dest_terminal_Id == null) {
            Dest_terminal_Id = "";
        }

        StringField destTerminalId = new StringField(21);
        destTerminalId.setText(Dest_terminal_Id);
        body.addPart(destTerminalId);

        buff.append("Dest_terminal_Id:" + Dest_terminal_Id + "\t");

        if (MSG_CONTENT == null) {
            MSG_CONTENT = "";
        }
        
        // 计算的短信内容长度
        int MSG_LENGTH1 = 0;
        // MSG_FMT picks both the charset given to the content field and the byte count stored in
        // Msg_Length. 8 and any value not listed use UnicodeBigUnmarked, two bytes per character,
        // so "ab" gives 4. 15 uses gb18030, and 0 uses ascii, so "abc" gives 3.
        String charset = "UnicodeBigUnmarked";
        try {
            if (MSG_FMT == 8) {
                charset = "UnicodeBigUnmarked";
                MSG_LENGTH1 = MSG_CONTENT.getBytes("UnicodeBigUnmarked").length;
            } else if (MSG_FMT == 15) {
                charset = "gb18030";
                MSG_LENGTH1 = MSG_CONTENT.getBytes("gb18030").length;
            } else if (MSG_FMT == 0) {
                charset = "ascii";
                MSG_LENGTH1 = MSG_CONTENT.getBytes("ascii").length;
            }
            else if(MSG_FMT == -10 ||MSG_FMT == 246 ||MSG_FMT == 4){
                // For -10, 246 and 4 the content is not encoded here. Its length is taken as half
                // the character count, so a 140-character string gives 70, and the charset name
                // "-10" is passed on to StringField as it stands.
                charset = "-10";
                MSG_LENGTH1 = MSG_CONTENT.length()/2;
            }
            else {
                charset = "UnicodeBigUnmarked";
                MSG_LENGTH1 = MSG_CONTENT.getBytes("UnicodeBigUnmarked").length;
            }
        } catch (UnsupportedEncodingException e) {
            // If the JVM lacks the named charset, getBytes throws before the assignment.
            // MSG_LENGTH1 then stays 0, while charset keeps the name set in that branch.
            e.printStackTrace();
        }

        // 短消息长度
        NumericField msgLength = new NumericField(1);
        // Msg_Length is one byte, so only the low 8 bits of the computed count are written; 300
        // bytes of content would be stored as 44.
        msgLength.setValue(MSG_LENGTH1);
        body.addPart(msgLength);

        buff.append("Msg_Length:" + MSG_LENGTH1 + "\t");

        // 短消息内容

        StringField msgContent = new StringField(MSG_LENGTH1, charset);
        // The content field was sized to MSG_LENGTH1 in the chosen charset, so Msg_Length and the
        // content width come from the same computation.
        msgContent.setText(MSG_CONTENT);
        body.addPart(msgContent);

        buff.append("Msg_Content:" + MSG_CONTENT + "\t");

        // 保留
        if (RESERVE == null) {
            RESERVE = "";
        }
        StringField reserve = new StringField(8);
        reserve.setText(RESERVE);
        body.addPart(reserve);

        buff.append("RESERVE:" + RESERVE + "\t");
    }

    @Override
    public int parse(byte[] buff, int sz) {
        // This class only builds submit packets. parse returns 0 without reading buff.
        return 0;
    }
}
