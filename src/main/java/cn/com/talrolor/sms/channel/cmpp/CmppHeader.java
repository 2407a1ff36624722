/*
 * Models the fixed 12-byte packet header as three four-byte numeric fields: total length, command
 * id and sequence id. toBytes writes them in that order and decode reads them in the same order.
 * At each step decode recopies the input from the current offset, so each field decoder reads from
 * index 0.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class CmppHeader extends PduFormatter {
	public NumericField getTotalLength() {
		return totalLength;
	}
	
	public void setTotalLength(int messageLength) {
		this.totalLength.setValue(messageLength);
	}
	
	public NumericField getCommandId() {
		return commandId;
	}
	
	public void setCommandId(int commandId) {
		this.commandId.setValue(commandId);
	}
	
    public NumericField getSequenceId() {
    	return sequenceId;
    }
    
    public void setSequenceId(long sequenceId) {
		this.sequenceId.setValue(sequenceId);
    }
	
    private NumericField totalLength = new NumericField(4);
    private NumericField commandId = new NumericField(4);
    private NumericField sequenceId = new NumericField(4);
    
    @Override
    public byte[] toBytes()
    {
    	// Fixed at 12 bytes, with the fields at offsets 0, 4 and 8.
    	byte[] ret = new byte[12];
        System.arraycopy(totalLength.toBytes(), 0, ret, 0, 4);
        System.arraycopy(commandId.toBytes(), 0, ret, 4, 4);
        System.arraycopy(sequenceId.toBytes(), 0, ret, 8, 4);

		return ret;
    }

    @Override
    public int decode(byte[] buff, int sz) {
        byte[] tmpBuff = new byte[sz];
        int pos = 0;

        // Fewer than 12 bytes returns -1; otherwise decode returns 12 whatever sz is.
        if (sz < getLength())
        {
            return -1;
        }

	    pos = 0;
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
	    totalLength.decode(tmpBuff, 4);
		if(totalLength.getValue() < 0)
	    {
	        totalLength.setValue(totalLength.getValue() + 255);
	    }

		pos += 4;
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
	    commandId.decode(tmpBuff, 4);

		pos += 4;
        System.arraycopy(buff, pos, tmpBuff, 0, sz - pos);
	    sequenceId.decode(tmpBuff, 4);

		pos += 4;

    	return getLength();
    }

    @Override
    public int getLength() {
        return 12;
    }
}
