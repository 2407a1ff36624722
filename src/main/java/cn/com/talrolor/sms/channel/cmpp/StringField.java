/*
 * Fixed-width text field in which the charset string selects how toBytes builds its bytes. Marker
 * values route to ByteUtil or to a path that adds a 6-byte header; any other value is used as a
 * Java charset name. The default charset is ASCII. decode reads the bytes back with that charset.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import cn.com.talrolor.sms.channel.util.ByteUtil;

public class StringField extends CmppField {

	public StringField(int length){
		this.length = length;
		this.charset = "ASCII";
	}

	public StringField(int length,String charset){
		this.length = length;
		this.charset = charset;
	}
	
	private int length;
	
	private String text;
	
	private String charset;
	
	public String getText() {
		return this.text;
	}
	
	public void setText(String value) {
		this.text = value;
	} 
	
	@Override
	public int getLength() {
		return this.length;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public byte[] toBytes() {
		byte[] ret = new byte[length];
		// 二进制内容，以十六进制文本给出
		if("-10".equals(charset) || "246".equals(charset) || "4".equals(charset)){
			// Returns ByteUtil's array as it is, so its size need not equal length.
			ret = ByteUtil.toBytes(text);
		}

		// 如果加的是特殊头，则加头
		// 英文长短信编码
		else if("-20".equals(charset)) {
			try {
				// UnicodeBigUnmarked is UTF-16 big-endian without a byte-order mark, two bytes per
				// BMP character.
				byte[] ret1 = text.getBytes("UnicodeBigUnmarked");

				// 头固定6字节
				int msgcount = sequence.getAndIncrement();
				byte []msgId = { (byte)(msgcount%255) };

				// The last two bytes sit where the splitters put part count and index, and are
				// fixed at 2 and 1 whatever the text length.
				byte []head = {0x05,0x00,0x03,msgId[0],0x02,0x01};
				// 插入头
				System.arraycopy(head,0, ret, 0, 6);
				// Text past the field width is cut, as with the other charsets.
				System.arraycopy(ret1,0, ret, 6, Math.min(ret1.length, length - 6));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else {
			// Bytes past the encoded text are zero-filled; text longer than length is cut, e.g.
			// width 6 and ABCDEFGH in ASCII give ABCDEF.
			for (int i = 0; i < length; i++) {
				try {
					if (i < text.getBytes(charset).length) {
						ret[i] = text.getBytes(charset)[i];
					} else {
						ret[i] = 0;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}


	/**
	 * Used only by the -20 branch of toBytes.
	 */
	private static AtomicInteger sequence = new AtomicInteger(0);

	@Override
	public int decode(byte[] buff, int sz) {
		// Decodes the first sz bytes with the field's charset and always reports the declared
		// width as consumed, whatever sz holds.
		try {
			this.text = new String(buff, 0, sz, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this.getLength();
	}
	
}
