/*
 * Builds an active-test request with an empty body, and checks one in a received buffer by reading
 * only its header. decode returns the header length on success. It returns -1 when the buffer is
 * shorter than the header or than the declared total length, and -2 when the command id is not
 * ACTIVE_TEST.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class ActiveTestMessage extends CmppMessage {

     
    public ActiveTestMessage(long seqId){
        body = new CmppBody();
        header = new CmppHeader();
        header.setCommandId(CmppConstants.ACTIVE_TEST);
        header.setSequenceId(seqId);
    }
    
    public ActiveTestMessage(){
        body = new CmppBody();
        header = new CmppHeader();
        header.setCommandId(CmppConstants.ACTIVE_TEST);
        header.setSequenceId(1L); //外部没给具体值,用1默认代替
    }    
    
    @Override
    public int decode(byte[] buff, int sz){
        byte[] tmpBuff = new byte[sz];
        int pos = 0;
        if (sz < header.getLength()) {//假包
            return -1;
        }     
        // Copies the whole buffer so the header is read from offset 0 of tmpBuff.
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        header.decode(tmpBuff, header.getLength());
        pos += header.getLength();
        if(header.getCommandId().getValue()!=CmppConstants.ACTIVE_TEST){
        	return -2;
        }
        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }
        return pos;
     }
    
}
