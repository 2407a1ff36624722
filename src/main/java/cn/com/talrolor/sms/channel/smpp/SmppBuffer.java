package cn.com.talrolor.sms.channel.smpp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A message body: written at the end, read from the front. getBytes gives what is not read yet.
 */
public class SmppBuffer {

	private byte[] buff = new byte[0];

	private int pos = 0;

	public void setBytes(byte[] bytes) {
		buff = bytes;
		pos = 0;
	}

	public void setBuffer(byte[] bytes) {
		setBytes(bytes);
	}

	public byte[] getBytes() {
		return Arrays.copyOfRange(buff, pos, buff.length);
	}

	public byte[] getBuffer() {
		return getBytes();
	}

	public byte readByte() {
		return buff[pos++];
	}

	/**
	 * The text up to the next 0x00, which is consumed too.
	 */
	public String readCString() throws SmppTerminatingZeroException {
		for (int i = pos; i < buff.length; i++) {
			if (buff[i] == 0) {
				String text = new String(buff, pos, i - pos);
				pos = i + 1;
				return text;
			}
		}
		throw new SmppTerminatingZeroException();
	}

	public void writeBytes(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(buff, pos, buff.length - pos);
		out.write(bytes, 0, bytes.length);
		setBytes(out.toByteArray());
	}

	public void writeByte(int value) {
		writeBytes(new byte[] {(byte) value});
	}

	/**
	 * The text and a terminating 0x00; null gives the 0x00 alone.
	 */
	public void writeCString(String text) {
		if (text != null) {
			writeBytes(text.getBytes());
		}
		writeByte(0);
	}

	public void appendBytes(byte[] bytes) {
		writeBytes(bytes);
	}

	public void appendByte(int value) {
		writeByte(value);
	}

	public void appendCString(String text) {
		writeCString(text);
	}
}
