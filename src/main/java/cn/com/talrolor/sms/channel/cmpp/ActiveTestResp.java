/*
 * Models the active-test response, whose body is one 1-byte numeric field. The seq constructor
 * sets that field to 0 for sending, and the no-arg constructor leaves the body empty for decode.
 * decode checks the header length, command id and declared total length, then reads the byte after
 * the header.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class ActiveTestResp extends CmppMessage {

        
    public ActiveTestResp(){
        header = new CmppHeader();
        body = new CmppBody();
    }
    
    public ActiveTestResp(long seq){
        body = new CmppBody();
        header = new CmppHeader();
        header.setCommandId(CmppConstants.ACTIVE_TEST_RESP);
        header.setSequenceId(seq);
        NumericField reserved = new NumericField(1);
        reserved.setValue(0L);
        body.addPart(reserved);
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
        // Casting to int compares only the low 32 bits, which matters because this id has its top
        // bit set and is a negative int constant.
        if((int) header.getCommandId().getValue()!=CmppConstants.ACTIVE_TEST_RESP){
        	return -2;
        }
        if (sz < header.getTotalLength().getValue()) {
            return -1;
        }
        NumericField result = new NumericField(1);
        // Copies again from pos so the status byte sits at offset 0 of tmpBuff.
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
        result.decode(tmpBuff, result.getLength());
        pos += result.getLength();
        body.addPart(result);
        return pos;
    }
    
}
