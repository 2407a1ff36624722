/*
 * Serializable record of a delivery status report: sequence number, destination and calling
 * numbers, message id and status code, plus error text, arrival time, retry count, timeout and
 * source. The five-argument constructor fills the core fields and leaves the rest null, with reNum
 * at 0; toString prints all ten for logging.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class DeliverReport implements Serializable {

    private static final long serialVersionUID = -324066910200028558L;
    private long sequenceNo;
    private String destMdn;
    private String callMdn;
    private String messageId;
    private String stat;
    private String err;
    private String atime;
    /**
     * Starts at zero for a new report; only setReNum changes it.
     */
    private int reNum = 0;
    private String arriveTimeOut;
    private String source;

    public DeliverReport() {
        super();
    }

    public DeliverReport(long sequenceNo, String destMdn, String callMdn,
                         String messageId, String stat)
    {
        super();
        this.sequenceNo = sequenceNo;
        this.destMdn = destMdn;
        this.callMdn = callMdn;
        this.messageId = messageId;
        this.stat = stat;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getArriveTimeOut() {
        return arriveTimeOut;
    }

    public void setArriveTimeOut(String arriveTimeOut) {
        this.arriveTimeOut = arriveTimeOut;
    }

    public long getSequenceNo()
    {
        return sequenceNo;
    }

    /**
     * Overload for int callers; the value widens to long, so setSequenceNo(7) and
     * setSequenceNo(7L) store the same 7, while values beyond the int range need the long
     * overload.
     */
    public void setSequenceNo(int sequenceNo)
    {
        this.sequenceNo = sequenceNo;
    }

    public String getDestMdn()
    {
        return destMdn;
    }

    public void setDestMdn(String destMdn)
    {
        this.destMdn = destMdn;
    }

    public String getCallMdn()
    {
        return callMdn;
    }

    public void setCallMdn(String callMdn)
    {
        this.callMdn = callMdn;
    }

    public String getStat()
    {
        return stat;
    }

    public void setStat(String stat)
    {
        this.stat = stat;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    /**
     * Long overload; a long argument selects this one and is stored unchanged, whereas an int
     * argument selects the int overload.
     */
    public void setSequenceNo(long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public int getReNum() {
        return reNum;
    }

    public void setReNum(int reNum) {
        this.reNum = reNum;
    }

    public String getAtime() {
        return atime;
    }

    public void setAtime(String atime) {
        this.atime = atime;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not, and a null field prints
        // as the text null inside the quotes, for example stat='null'.
        return "DeliverReport{" +
                "sequenceNo=" + sequenceNo +
                ", destMdn='" + destMdn + '\'' +
                ", callMdn='" + callMdn + '\'' +
                ", messageId='" + messageId + '\'' +
                ", stat='" + stat + '\'' +
                ", err='" + err + '\'' +
                ", atime='" + atime + '\'' +
                ", reNum=" + reNum +
                ", arriveTimeOut='" + arriveTimeOut + '\'' +
                ", source='" + source + '\'' +
                '}';
    }
}
