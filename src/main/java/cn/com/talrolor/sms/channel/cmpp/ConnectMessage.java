/*
 * Builds a connect request whose body holds, in order, the login name as source address, a
 * digest-based authenticator, a one-byte version and a 4-byte timestamp. One timestamp string
 * feeds both the digest and the timestamp field, so both come from the same clock reading. decode
 * validates only the header: -1 when short, -2 for a wrong command id, otherwise the header
 * length.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectMessage extends CmppMessage {

     
    public ConnectMessage(String loginName, String loginPassword, String version, long seqId){
        body = new CmppBody();
        header = new CmppHeader();
        header.setCommandId(CmppConstants.CONNECT);
        header.setSequenceId(seqId);
        // A null login becomes empty so both the address field and the digest input stay defined.
        if(loginName==null){
        	loginName = "";
        }
        StringField sourceAddrField = new StringField(CmppConstants.CONNECT_SOURCE_ADDR_LENGTH);
        sourceAddrField.setText(loginName);
        body.addPart(sourceAddrField);
        byte[] spaceBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};//9个空字节
        // Turns the nine zero bytes into nine NUL characters that sit between name and password in
        // the digest input.
        String bSpace = new String(spaceBytes);
        if(loginPassword==null){
        	loginPassword = "";
        }
        // Ten digits, month first and seconds last; this same string is reused for the digest and
        // for the numeric field.
        String timestamp = new SimpleDateFormat("MMddHHmmss").format(new Date());
        // Digest input order is name, nine NULs, password, timestamp.
        byte[] authSource = Md5Util.digest(loginName+bSpace+loginPassword+timestamp);
        BinaryContent authField = new BinaryContent();
        authField.setContent(authSource);
        body.addPart(authField);
        NumericField versionField = new NumericField(CmppConstants.ONE_BYTE_LENGTH);
        // Comparing on the literal means a null version also takes the default branch instead of
        // throwing.
        if("32".equals(version) || "48".equals(version)){
        	versionField.setValue(Long.valueOf(version));
        }else{
        	versionField.setValue(32L); //不是32或48时，默认采用32
        }
        body.addPart(versionField);
        NumericField timestampField = new NumericField(4);
        // parseInt drops a leading zero, so a timestamp starting with 01 becomes a nine-digit
        // number; the largest possible, 1231235959, still fits an int.
        timestampField.setValue(Integer.parseInt(timestamp));
        body.addPart(timestampField);
     }
    
    @Override
    public int decode(byte[] buff, int sz){
        byte[] tmpBuff = new byte[sz];
        int pos = 0;
        if (sz < header.getLength()) {//假包
            return -1;
        }     
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        header.decode(tmpBuff, header.getLength());
        pos += header.getLength();
        if(header.getCommandId().getValue()!=CmppConstants.CONNECT){
        	return -2;
        }
        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }
        return pos;
     }
    
}
