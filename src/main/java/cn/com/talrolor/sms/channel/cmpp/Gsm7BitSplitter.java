/*
 * Encodes text with the GSM 7-bit charset and splits it into parts of at most 159 bytes, each led
 * by a 6-byte header. The header holds three fixed bytes, a per-call reference, the part count and
 * the 1-based part index. split works out the count and allocates full-size parts; fillParts
 * shrinks the last one and copies headers and text.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.concurrent.atomic.AtomicInteger;
import cn.com.talrolor.sms.channel.util.GsmCharsetProvider;

public class Gsm7BitSplitter {

	private static CharsetProvider charsetProvider = new GsmCharsetProvider(); 
	private static Charset charset = charsetProvider.charsetForName("X-Gsm7Bit");
	private static byte[] header = {0x05, 0x00, 0x03};
	/**
	 * 6 header bytes out of 159 leave 153 text bytes per part.
	 */
	private static int headerLength = header.length + 3;
	private static int maxPartLength = 159;

	private AtomicInteger sequence = new AtomicInteger(0);
	
	public byte[][] split(String text){
		byte[] text_ = encode(text);
		byte msgCount = 1;
		// Ceiling of length/153: 153 bytes fit one part and 154 need two; empty text still yields
		// one part carrying only the header.
		msgCount += (text_.length-1) / (maxPartLength-headerLength);
		byte[][] msgContent = new byte[msgCount][maxPartLength];
		msgContent = fillParts(msgContent, text_);
		return msgContent;
	}	

	public byte[][] fillParts(byte[][] msgContent, byte[] text){
		int splitLength = maxPartLength-headerLength;
		int allLength = text.length;
		// The reference comes from this instance's counter, so two splitter instances can hand out
		// equal references.
		int msgcount = sequence.getAndIncrement();
		byte []msgId = { (byte)(msgcount%255) };
		for(int i=0;i<msgContent.length;i++){
			int begin = i * splitLength;
			int partLength = 0;
			// The last part gets an array sized to its remaining text; 160 text bytes leave 7 for
			// part two, giving 13 bytes.
			if(begin + splitLength > allLength){
				partLength = allLength-begin;
				msgContent[i] = new byte[partLength+headerLength];
			}else{
				partLength = splitLength;
			}
			System.arraycopy(header, 0, msgContent[i], 0, header.length);
			System.arraycopy(msgId, 0, msgContent[i], header.length, 1);
			System.arraycopy(ByteUtil.intToBytes(msgContent.length, 1), 0, msgContent[i], header.length+1, 1);
			System.arraycopy(ByteUtil.intToBytes(i+1, 1), 0, msgContent[i], header.length+2, 1);
			// Text starts at offset 6, right after the three fixed bytes and the reference, count
			// and index bytes.
			System.arraycopy(text, begin, msgContent[i], header.length+3, partLength);
		}
		return msgContent;
	}
	
	public byte[] encode(String s){
		if(null != s){
    		try {
				return s.getBytes(charset);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}
	
}
