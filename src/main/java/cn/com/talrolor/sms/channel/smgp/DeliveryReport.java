/*
 * Holds the fields of a delivery report, each kept as a string, which parse reads from a
 * fixed-layout byte array. decode leaves these fields untouched and returns 0, so the report bytes
 * must be passed to parse directly. The setters let a caller fill the fields without parsing.
 */
package cn.com.talrolor.sms.channel.smgp;

import cn.com.talrolor.sms.channel.util.ChannelUtil;

public class DeliveryReport extends SmgpMessage {
    public String msgId;
    public String sub;// Number of short messages originated by the sender
    public String dlvrd;// Number of short messages delivered
    public String submitDate;// yymmddhhmm
    public String doneDate;// yymmddhhmm
    public String stat;
    public String err;
    public String txt;

    // values are read at fixed offsets, skipping the label before each one
    public void parse(byte[] packet) {
        byte[] length = new byte[4];
        int cur = 0;

        // Values then sit at fixed offsets: msgId 3 to 12, sub 18, dlvrd 28, submitDate 44,
        // doneDate 65, stat 81, err 93, txt 102 to 104. The packet therefore needs at least 105
        // bytes, or a copy throws IndexOutOfBoundsException.
        cur += 3;

        // MESSAGE_ID
        byte[] msgid = new byte[10];
        System.arraycopy(packet, cur, msgid, 0,10);
        // The 10 id bytes become text through ChannelUtil.msgIdToString, not through new String.
        this.msgId = ChannelUtil.msgIdToString(msgid);
        cur += 10;

        cur += 5;

        // Number of short messages originated by the sender
        byte[] sub = new byte[3];
        System.arraycopy(packet, cur, sub, 0, sub.length);
        // This and the later new String calls decode with the platform default charset.
        this.sub = new String(sub);
        cur += 3;

        cur += 7;

        // Number of short messages delivered
        byte[] dlvrd = new byte[3];
        System.arraycopy(packet, cur, dlvrd, 0, dlvrd.length);
        this.dlvrd = new String(dlvrd);
        cur += 3;

        cur += 13;

        // submit date yymmddhhmm
        byte[] submit_date = new byte[10];
        System.arraycopy(packet, cur, submit_date, 0, 10);
        submitDate = new String(submit_date);
        cur += 10;

        cur += 11;

        // done date yymmddhhmm
        byte[] done_date = new byte[10];
        System.arraycopy(packet, cur, done_date, 0, 10);
        doneDate = new String(done_date);
        cur += 10;

        cur += 6;

        // stat
        byte[] stat = new byte[7];
        // stat is 7 bytes wide, while err and txt are 3 each.
        System.arraycopy(packet, cur, stat, 0, 7);
        this.stat = new String(stat);
        cur += 7;

        cur += 5;

        // err
        byte[] err = new byte[3];
        System.arraycopy(packet, cur, err, 0, 3);
        this.err = new String(err);
        cur += 3;

        cur += 6;

        // txt
        byte[] txt = new byte[3];
        System.arraycopy(packet, cur, txt, 0, 3);
        this.txt = new String(txt);
        cur += 3;
    }

    /**
     * Reads nothing; report fields come only from parse or the setters.
     */
    @Override
    public int decode(byte[] buff, int sz) {

        return 0;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String sMsgID) {
        this.msgId = sMsgID;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sSub) {
        this.sub = sSub;
    }

    public String getDlvrd() {
        return dlvrd;
    }

    public void setDlvrd(String sDlvrd) {
        this.dlvrd = sDlvrd;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String sSubmitDate) {
        this.submitDate = sSubmitDate;
    }

    public String getDoneDate() {
        return doneDate;
    }

    public void setDoneDate(String sDoneDate) {
        this.doneDate = sDoneDate;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String sStat) {
        this.stat = sStat;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String sErr) {
        this.err = sErr;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String sTxt) {
        this.txt = sTxt;
    }
}
