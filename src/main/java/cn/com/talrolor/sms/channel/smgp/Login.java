/*
 * Builds the login request. It holds a header with the login command id and the caller's sequence
 * id, then a 30-byte body: client id (8 bytes), MD5 authenticator (16), login mode (1), timestamp
 * (4) and client version (1). The timestamp field and the authenticator come from one Date, so
 * they agree. decode checks only the header of a buffer holding this message.
 */
package cn.com.talrolor.sms.channel.smgp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.com.talrolor.sms.channel.util.ChannelUtil;

public class Login extends SmgpMessage {
    private static final Logger log = LoggerFactory.getLogger(Login.class);

    public Login(String clientID, String password, long seqId) {
        super();
        body = new ParamList();
        header = new Header();
        header.setCommandId(CmdConstants.CMD_LOGIN);
        header.setSequenceId(seqId);

        // MMddHHmmss gives ten digits. Parsed as an int, a leading zero drops. The value stays at
        // or below 1231235959, so it fits the 4-byte field.
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");
        Date currentTime = new Date();
        int lTimeStamp = Integer.valueOf(formatter.format(currentTime));

        // A null client id becomes empty so both the field and the digest have a value.
        if (clientID == null) {
            clientID = "";
        }

        // Fixed 8 bytes: encode cuts a longer id and zero-pads a shorter one, while the
        // authenticator uses the full id.
        StringField clientIdField = new StringField(8);
        clientIdField.setValue(clientID);
        body.addParam(clientIdField);

        // Formats the same currentTime again, so the digest uses the same ten digits as the
        // timestamp field.
        byte[] authen = createAuthenticator(clientID, password, formatter.format(currentTime));
        BytesField authenticatorField = new BytesField();
        authenticatorField.setData(authen);
        body.addParam(authenticatorField);

        IntField loginMode = new IntField(CmdConstants.LOGIN_MODE_LEN);
        loginMode.setValue(0x02);
        body.addParam(loginMode);

        IntField timeStamp = new IntField(CmdConstants.TIMESTAMP_LEN);
        timeStamp.setValue(lTimeStamp);
        body.addParam(timeStamp);

        IntField clientVersion = new IntField(1);
        clientVersion.setValue(0x30);
        body.addParam(clientVersion);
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

        if (header.getCommandId().getValue() !=CmdConstants.CMD_LOGIN) {
            return -2;
        }

        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }

        // Returns 12, the header length; the body is not read.
        return pos;
    }

    // MD5 over client id, 7 zero bytes, password and timestamp
    private byte[] createAuthenticator(String sClientID, String password, String lTimeStamp) {
        // getBytes uses the platform default charset for the id, the password and the timestamp.
        byte[] sp = sClientID.getBytes();
        byte[] bzero = new byte[7];
        byte[] bSPpassword = password.getBytes();
        byte[] btimestamp = lTimeStamp.getBytes();
        // For an 8-byte id, a 6-byte password and the 10-digit timestamp, the digest input is 8 +
        // 7 + 6 + 10 = 31 bytes.
        byte[] bmd5 = new byte[sp.length + 7 + bSPpassword.length + btimestamp.length];
        int cur = 0;

        System.arraycopy(sp, 0, bmd5, cur, sp.length);
        cur += sp.length;
        System.arraycopy(bzero, 0, bmd5, cur, 7);
        cur += bzero.length;
        System.arraycopy(bSPpassword, 0, bmd5, cur, bSPpassword.length);
        cur += bSPpassword.length;
        System.arraycopy(btimestamp, 0, bmd5, cur, btimestamp.length);

        // If MD5 is unavailable, the error is logged and this 16-byte array is returned unchanged,
        // which keeps the field 16 bytes wide.
        byte[] result = new byte[16];

        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(bmd5);
            result = md.digest();

            if (log.isDebugEnabled()) {
                log.debug("md5:" + ChannelUtil.toHexString(result));
            }
        } catch (NoSuchAlgorithmException e) {
            log.error(e.toString());
        }
        return result;
    }
}
