/*
 * Models the connect response with a 4-byte status, then a 16-byte auth string and a version byte.
 * The three-argument constructor builds it for sending with version 48, and the no-arg one
 * prepares an empty body for decode. It uses the same command id as ConnectResp, so decode cannot
 * tell the two layouts apart and the caller picks the class. getStatus reads body part 0, which
 * both paths fill first.
 */
package cn.com.talrolor.sms.channel.cmpp;

/**
 * CMPP/3.0
 */
public class ConnectRespExt extends CmppMessage {

        
    public ConnectRespExt(){
        header = new CmppHeader();
        body = new CmppBody();
    }
    
    public ConnectRespExt(int seq ,int result, String auth){
        body = new CmppBody();
        header = new CmppHeader();
        header.setCommandId(CmppConstants.CONNECT_RESP);
        header.setSequenceId(seq);
        NumericField statusField = new NumericField(CmppConstants.STATUS_LENGTH_V3);
        statusField.setValue(result);
        body.addPart(statusField);
        if(auth==null){
        	auth = "";
        }
        StringField authField = new StringField(CmppConstants.AUTH_LENGTH);
        authField.setText(auth);
        body.addPart(authField);
        NumericField versionField = new NumericField(CmppConstants.ONE_BYTE_LENGTH);
        versionField.setValue(48L);
        body.addPart(versionField);
     }
    
    public long getStatus(){
    	return ((NumericField)body.getPart(0)).getValue();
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
        // The int cast compares only the low 32 bits against the negative constant.
        if((int) header.getCommandId().getValue()!=CmppConstants.CONNECT_RESP){
        	return -2;
        }
        // Tested after the command id, so a wrong id wins over a short buffer and gives -2.
        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }
        // Only the status width differs from ConnectResp; reading this layout with the 1-byte
        // class would shift the auth and version fields by 3 bytes.
        NumericField result = new NumericField(CmppConstants.STATUS_LENGTH_V3);
        StringField auth = new StringField(CmppConstants.AUTH_LENGTH);
        NumericField version = new NumericField(CmppConstants.ONE_BYTE_LENGTH);
        // Copies the rest of the buffer from pos to offset 0 of tmpBuff before each field is
        // decoded.
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        result.decode(tmpBuff, result.getLength());
        pos += result.getLength();
        body.addPart(result);
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        auth.decode(tmpBuff, auth.getLength());
        pos += auth.getLength();
        body.addPart(auth);
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        version.decode(tmpBuff, version.getLength());
        pos += version.getLength();
        body.addPart(version);
        // On success pos is the header length plus 4 + 16 + 1 = 21 body bytes.
        return pos;
    }
    
}
