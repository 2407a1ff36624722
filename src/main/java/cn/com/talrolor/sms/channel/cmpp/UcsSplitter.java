/*
 * Splits text encoded as UTF-16 big-endian with no byte-order mark into parts of at most 140
 * bytes. Each part is led by a 6-byte header of three fixed bytes, a per-call reference, the part
 * count and the 1-based part index. split sizes the array of parts and fillParts fills it. runDemo
 * prints how many parts a sample string yields and the string's character count.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

public class UcsSplitter {

	private static byte[] header = {0x05, 0x00, 0x03};
	private static int headerLength = header.length + 3;
	private static int maxPartLength = 140;

	private AtomicInteger sequence = new AtomicInteger(0);

	public byte[][] split(String text){
		byte[] text_ = encode(text);
		byte msgCount = 1;
		// 134 text bytes per part hold 67 two-byte characters: 67 characters give 1 part, while 68
		// give 136 bytes and (136-1)/134 + 1 = 2.
		msgCount += (text_.length-1) / (maxPartLength-headerLength);
		byte[][] msgContent = new byte[msgCount][maxPartLength];
		msgContent = fillParts(msgContent, text_);
		return msgContent;
	}

	public byte[][] fillParts(byte[][] msgContent, byte[] text){
		int splitLength = maxPartLength-headerLength;
		int allLength = text.length;
		// One reference per call, kept in 0..254 by the mod, shared by all parts of that message.
		int msgcount = sequence.getAndIncrement();
		byte []msgId = { (byte)(msgcount%255) };
		for(int i=0;i<msgContent.length;i++){
			int begin = i * splitLength;
			int partLength = 0;
			// The last part is cut to its exact size; 68 characters leave 2 bytes for part two, an
			// 8-byte array.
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
				// Null input returns null here, so split fails on the length read.
				return s.getBytes("UnicodeBigUnmarked");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}


	/**
	 * Prints the part count first, then the character count, not the byte count.
	 */
	public static void runDemo(String[] args){

		UcsSplitter splitter = new UcsSplitter();
		String text = "test1111123123111111111111111111111111111111111111112111111111111111111111111111111111111111111111111112111111111111111111111111122116";
		byte[][] conArr = splitter.split(text);
		System.out.println(conArr.length);
		System.out.println(text.length());
	}
}
