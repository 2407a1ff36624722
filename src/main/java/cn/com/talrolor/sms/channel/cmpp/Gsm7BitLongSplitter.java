/*
 * Encodes text with the GSM 7-bit charset from GsmCharsetProvider and cuts the bytes into parts of
 * at most 140 bytes. Each part starts with a 6-byte header: three fixed bytes, a reference shared
 * by all parts of one call, the part count and the part's 1-based index. split sizes the parts,
 * and fillParts writes headers and text into them.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.concurrent.atomic.AtomicInteger;
import cn.com.talrolor.sms.channel.util.GsmCharsetProvider;

public class Gsm7BitLongSplitter {

	private static CharsetProvider charsetProvider = new GsmCharsetProvider();
	private static Charset charset = charsetProvider.charsetForName("X-Gsm7Bit");
	private static byte[] header = {0x05, 0x00, 0x03};
	/**
	 * Three fixed bytes plus reference, count and index make 6, leaving 134 text bytes per part.
	 */
	private static int headerLength = header.length + 3;
	private static int maxPartLength = 140;

	private AtomicInteger sequence = new AtomicInteger(0);

	public byte[][] split(String text){
		// Null text makes encode return null, so reading its length below throws
		// NullPointerException.
		byte[] text_ = encode(text);
		byte msgCount = 1;
		// Ceiling of length/134: 134 bytes give 1 part and 135 give 2; empty text gives (0-1)/134
		// = 0 in Java, so one header-only part.
		msgCount += (text_.length-1) / (maxPartLength-headerLength);
		byte[][] msgContent = new byte[msgCount][maxPartLength];
		msgContent = fillParts(msgContent, text_);
		return msgContent;
	}

	public byte[][] fillParts(byte[][] msgContent, byte[] text){
		int splitLength = maxPartLength-headerLength;
		int allLength = text.length;
		// Each call takes the next counter value; mod 255 keeps the reference in 0..254, so it
		// repeats every 255 calls on one instance.
		int msgcount = sequence.getAndIncrement();
		byte []msgId = { (byte)(msgcount%255) };
		for(int i=0;i<msgContent.length;i++){
			int begin = i * splitLength;
			int partLength = 0;
			// Only the final part can reach past the text, so it is reallocated to its exact size:
			// 140 text bytes give a second part of 6 + 6 = 12 bytes.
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
