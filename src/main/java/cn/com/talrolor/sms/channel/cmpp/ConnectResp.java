/*
 * Models the connect response in the layout with a 1-byte status: status, 16-byte auth string,
 * then a version byte. The three-argument constructor fills these parts with version 32 for
 * sending. The no-arg one leaves the body empty for decode, which checks the header, command id
 * and declared total length, then appends the three fields in wire order. getStatus reads body
 * part 0, so it relies on the status being added first on either path.
 */
package cn.com.talrolor.sms.channel.cmpp;

/**
 * CMPP/2.0
 */
public class ConnectResp extends CmppMessage {

        
    public ConnectResp(){
        header = new CmppHeader();
        body = new CmppBody();
    }
    
    public ConnectResp(int seq ,int result, String auth){
        body = new CmppBody();
        header = new CmppHeader();
        header.setCommandId(CmppConstants.CONNECT_RESP);
        header.setSequenceId(seq);
        NumericField statusField = new NumericField(CmppConstants.ONE_BYTE_LENGTH);
        statusField.setValue(result);
        body.addPart(statusField);
        if(auth==null){
        	auth = "";
        }
        StringField authField = new StringField(CmppConstants.AUTH_LENGTH);
        authField.setText(auth);
        body.addPart(authField);
        NumericField versionField = new NumericField(CmppConstants.ONE_BYTE_LENGTH);
        versionField.setValue(32L);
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
        // The int cast compares the low 32 bits against the negative constant for a response id.
        if((int) header.getCommandId().getValue()!=CmppConstants.CONNECT_RESP){
        	return -2;
        }
        // Checked after the command id, so a short buffer carrying another id reports -2 rather
        // than -1.
        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }
        NumericField result = new NumericField(CmppConstants.ONE_BYTE_LENGTH);
        StringField auth = new StringField(CmppConstants.AUTH_LENGTH);
        NumericField version = new NumericField(CmppConstants.ONE_BYTE_LENGTH);
        // Each field is read by copying the remainder from pos to offset 0 of tmpBuff, because
        // each field decode is called on the array's start.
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
        // On success pos is the header length plus 1 + 16 + 1 = 18 body bytes.
        return pos;
    }
    
}
