/*
 * Wraps a raw byte array of any size as a field whose length is the array's length, so ParamList
 * copies it without padding.
 */
package cn.com.talrolor.sms.channel.smgp;

public class BytesField extends SmgpField {

	/**
	 * 需要发送的内容
	 */
	private byte[] data;

	public BytesField() {
		super();
	}
	
	/**
	 * 获取发送的内容
	 * @return
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * 设置发送的内容
	 * @param value
	 */
	public void setData(byte[] value) {
		data = value;
	}

	/**
	 * 获取需要发送的字符长度
	 * @return
	 */
	@Override
	public int getLength() {
		return data.length;
	}


	/**
	 * 将data转换成byte[]
	 * @return
	 */
	@Override
	public byte[] encode() {
		// Returns the stored array itself, so later changes to that array show in encoded output.
		return data;
	}
	
	/**
	 * 将byte[]转换为data
	 */
	@Override
	public int decode(byte[] buff, int sz) {
		// Keeps only the first sz bytes, so getLength afterwards equals sz.
		data = new byte[sz];
		System.arraycopy(buff, 0, data, 0, sz);
		
		return sz;
	}

}
