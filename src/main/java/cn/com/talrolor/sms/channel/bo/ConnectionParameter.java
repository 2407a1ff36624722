/*
 * Serializable bundle of the settings for one SMS channel connection: address and ports, login
 * credentials, service and billing codes, sending speed and socket count, signature-handling flags
 * and window size, all kept as plain fields behind getters and setters. Connection.setConnParam
 * accepts an instance. equals compares 25 of the 26 fields through EqualsBuilder, hashCode uses
 * only the channel id, and toString prints the same 25 fields through ToStringBuilder.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class ConnectionParameter implements Serializable {

    /**
     * Fixed serialization id; reading a stream written with a different id fails, so change it
     * only when old serialized forms should be rejected.
     */
    private static final long serialVersionUID = 2137005991158950676L;
    private String channelId;
    private String accessNumber;
    private String ip;
    private String login;
    /**
     * port and serverPort are separate ints, both 0 until set, and equals compares each of them.
     */
    private int port;
    private int serverPort;
    private String serviceType;
    private String corpId;
    private String feeType;
    /**
     * Defaults to 2 when unset; being an int it can never be null, so equals compares a plain
     * number here.
     */
    private int feeUserType = 2;//计费类型
    /**
     * Starts as an empty string rather than null, so getFeeTerminalId returns "" on a fresh
     * instance.
     */
    private String feeTerminalId = "";
    private String password;
    private String fee;
    private String version;
    /**
     * sendSpeed and socketNum hold numeric-looking settings as Strings; nothing in this class
     * parses or range-checks them, so callers converting them must handle null and non-numeric
     * text.
     */
    private String sendSpeed;
    private String socketNum;
    private String sign;
    private String type;
    /**
     * cutSignFlag, is_only_expand, overspeed_resend and windowSizeFlag are String flags that
     * default to "0"; they are compared as text, so "0" and "00" count as different in equals.
     */
    private String cutSignFlag = "0";//切签名
    private String is_only_expand = "0";
    private String overspeed_resend = "0";
    /**
     * conn_speed and src_note_id have no default and start null.
     */
    private String conn_speed ;
    private String src_note_id;
    /**
     * Defaults to 5000; as an int it is compared by value in equals and printed by toString.
     */
    private int windowSize = 5000;
    private String windowSizeFlag = "0";
    /**
     * The only field that equals, hashCode and toString all leave out, so two parameters differing
     * only here compare equal and print the same.
     */
    private String guojiQu0 ;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getAccessNumber() {
        return accessNumber;
    }

    public void setAccessNumber(String accessNumber) {
        this.accessNumber = accessNumber;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSendSpeed() {
        return sendSpeed;
    }

    public void setSendSpeed(String sendSpeed) {
        this.sendSpeed = sendSpeed;
    }

    public String getSocketNum() {
        return socketNum;
    }

    public void setSocketNum(String socketNum) {
        this.socketNum = socketNum;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getCutSignFlag() {
        return cutSignFlag;
    }

    public void setCutSignFlag(String cutSignFlag) {
        this.cutSignFlag = cutSignFlag;
    }

    public String getIs_only_expand() {
        return is_only_expand;
    }

    public void setIs_only_expand(String is_only_expand) {
        this.is_only_expand = is_only_expand;
    }

    public int getFeeUserType() {
        return feeUserType;
    }

    public void setFeeUserType(int feeUserType) {
        this.feeUserType = feeUserType;
    }

    public String getFeeTerminalId() {
        return feeTerminalId;
    }

    public void setFeeTerminalId(String feeTerminalId) {
        this.feeTerminalId = feeTerminalId;
    }

    public String getOverspeed_resend() {
        return overspeed_resend;
    }

    public void setOverspeed_resend(String overspeed_resend) {
        this.overspeed_resend = overspeed_resend;
    }

    public String getConn_speed() {
        return conn_speed;
    }

    public void setConn_speed(String conn_speed) {
        this.conn_speed = conn_speed;
    }

    public String getSrc_note_id() {
        return src_note_id;
    }

    public void setSrc_note_id(String src_note_id) {
        this.src_note_id = src_note_id;
    }

    public int getWindowSize() {
        return windowSize;
    }

    /**
     * Stored as given with no range check, so zero or negative values pass through unchanged.
     */
    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public String getWindowSizeFlag() {
        return windowSizeFlag;
    }

    public void setWindowSizeFlag(String windowSizeFlag) {
        this.windowSizeFlag = windowSizeFlag;
    }

    public String getGuojiQu0() {
        return guojiQu0;
    }

    public void setGuojiQu0(String guojiQu0) {
        this.guojiQu0 = guojiQu0;
    }

    @Override
    public boolean equals(final Object object) {
        // instanceof also rejects null, so equals(null) returns false without reaching the
        // builder.
        if (!(object instanceof ConnectionParameter)) {
            return false;
        }
        final ConnectionParameter param = (ConnectionParameter) object;
        // Appends each pair in turn; Strings compare with equals and two nulls count as equal,
        // ints compare by value. Example: two instances alike except port 7890 versus 7891 return
        // false, while two differing only in guojiQu0 return true.
        return new EqualsBuilder()
                .append(getChannelId(), param.getChannelId())
                .append(getAccessNumber(), param.getAccessNumber())
                .append(getIp(), param.getIp())
                .append(getLogin(), param.getLogin())
                .append(getPort(), param.getPort())
                .append(getServiceType(), param.getServiceType())
                .append(getCorpId(), param.getCorpId())
                .append(getFeeType(), param.getFeeType())
                .append(getPassword(), param.getPassword())
                .append(getFee(), param.getFee())
                .append(getVersion(), param.getVersion())
                .append(getSendSpeed(), param.getSendSpeed())
                .append(getSocketNum(), param.getSocketNum())
                .append(getSign(), param.getSign())
                .append(getType(), param.getType())
                .append(getServerPort(), param.getServerPort())
                .append(getCutSignFlag(), param.getCutSignFlag())
                .append(getFeeTerminalId(), param.getFeeTerminalId())
                .append(getOverspeed_resend(), param.getOverspeed_resend())
                .append(getIs_only_expand(), param.getIs_only_expand())
                .append(getSrc_note_id(), param.getSrc_note_id())
                .append(getConn_speed(), param.getConn_speed())
                .append(getFeeUserType(), param.getFeeUserType())
                .append(getWindowSizeFlag(), param.getWindowSizeFlag())
                .append(getWindowSize(), param.getWindowSize())
                .isEquals();
    }

    /**
     * Built from the channel id, which equals also compares, so equal instances share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getChannelId()).toHashCode();
    }

    @Override
    public String toString() {
        // Lists the same 25 fields as equals in a slightly different order, the password value
        // included, in ToStringBuilder's default style of ClassName@hash[name=value,...].
        return new ToStringBuilder(this)
                .append("channelId", getChannelId())
                .append("accessNumber", getAccessNumber())
                .append("ip", getIp())
                .append("login", getLogin())
                .append("port", getPort())
                .append("serviceType", getServiceType())
                .append("corpId", getCorpId())
                .append("feeType", getFeeType())
                .append("password", getPassword())
                .append("fee", getFee())
                .append("version", getVersion())
                .append("sendSpeed", getSendSpeed()).append("socketNum", getSocketNum())
                .append("sign", getSign())
                .append("type", getType())
                .append("serverPort", getServerPort())
                .append("cutSignFlag", getCutSignFlag())
                .append("feeTerminalId",getFeeTerminalId())
                .append("overspeed_resend",getOverspeed_resend())
                .append("conn_speed",getConn_speed())
                .append("src_note_id",getSrc_note_id())
                .append("is_only_expand",getIs_only_expand())
                .append("feeUserType",getFeeUserType())
                .append("windowSizeFlag",getWindowSizeFlag())
                .append("windowSize",getWindowSize())
                .toString();
    }
}
