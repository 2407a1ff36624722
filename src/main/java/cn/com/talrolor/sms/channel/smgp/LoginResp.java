/*
 * Parses the login reply. After the header check it reads a 4-byte status, a 16-byte server
 * authenticator and a 1-byte server version. These are added to body in that order, so the getters
 * read indexes 0 to 2. The getters throw IndexOutOfBoundsException until decode has succeeded.
 */
package cn.com.talrolor.sms.channel.smgp;

public class LoginResp extends SmgpMessage {
    public LoginResp() {
        super();
        header = new Header();
        body = new ParamList();
    }

    public long getStatus() {
        return ((IntField)body.getParam(0)).getValue();
    }

    public String getAuthenticatorServer() {
        return ((StringField)body.getParam(1)).getValue();
    }

    public long getServerVersion() {
        return ((IntField)body.getParam(2)).getValue();
    }

    @Override
    public int decode(byte[] buff, int sz) {
        byte[] tmpBuff = new byte[sz];
        int pos = 0;

        if (sz < header.getLength()) {
            return -1;
        }

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        header.decode(tmpBuff, header.getLength());
        pos += header.getLength();

        if (header.getCommandId().getValue() !=CmdConstants.CMD_LOGIN_RESP) {
            return -2;
        }

        // A buffer shorter than the declared total length returns -1 before any body field is
        // added.
        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }

        // Each successful decode adds three new params; after a second decode on one instance, the
        // getters still read the first set.
        IntField result = new IntField(CmdConstants.INT_FIELD_LEN);
        // ISO-8859-1 maps each byte to one char, so the 16 authenticator bytes become a 16-char
        // string.
        StringField authenticatorServer = new StringField(CmdConstants.AUTHENTICATOR_LEN, "ISO-8859-1");
        IntField serverVersion = new IntField(CmdConstants.SERVER_VERSION_LEN);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        result.decode(tmpBuff, result.getLength());
        pos += result.getLength();
        body.addParam(result);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        authenticatorServer.decode(tmpBuff, authenticatorServer.getLength());
        pos += authenticatorServer.getLength();
        body.addParam(authenticatorServer);

        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        serverVersion.decode(tmpBuff, serverVersion.getLength());
        pos += serverVersion.getLength();
        body.addParam(serverVersion);

        // Returns 12 + 4 + 16 + 1 = 33 on success.
        return pos;
    }
}
