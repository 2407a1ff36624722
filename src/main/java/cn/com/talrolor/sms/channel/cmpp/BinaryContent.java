/*
 * Holds a raw byte array as a message field that toBytes returns unchanged and decode fills with a
 * copy of the first sz bytes.
 */
package cn.com.talrolor.sms.channel.cmpp;

public class BinaryContent extends CmppField {

  private byte[] content;

  public BinaryContent(int length) {
    this.length = length;
  }

	public BinaryContent(){
		
	} 
    
	/**
	 * Field initializers run before any constructor body, so this 0 does not undo the value set by
	 * BinaryContent(int).
	 */
	private int length = 0;
	
	public byte[] getContent() {
		return content;
	}
	
	public void setContent(byte[] value) {
		this.content = value;
	} 
	
	@Override
	public int getLength() {
		// A positive fixed length wins; otherwise the content's own length is used, so the no-arg
		// form needs content set first.
		if(length>0){
			return length;
		}
		return this.content.length;
	}
		
	@Override
	public byte[] toBytes() {
		return content;
	}

	@Override
	public int decode(byte[] buff, int sz) {
		content = new byte[sz];
		System.arraycopy(buff, 0, content, 0, sz);
		return sz;
	}
	
}
