/*
 * Packs a URL and a text into one payload framed by fixed tag bytes, then cuts it into parts of at
 * most 140 bytes, each led by a 12-byte header. The payload order is prefix, urlTag, URL, textTag,
 * text, suffixTag, with both strings as UTF-8. split and countParts compute the same part count;
 * only split builds the parts. All parts of one split call share one reference byte from
 * SequenceGenerator.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.io.UnsupportedEncodingException;

public class UrlSmsSplitter {
	
	private static byte[] urlHeader = {0x0b, 0x05, 0x04, 0x0b, (byte)0x84, 0x23, (byte)0xf0, 0x00, 0x03, 0x03};
	/**
	 * The 10 urlHeader bytes, the last overwritten by the reference, plus part count and part
	 * index give 12, leaving 128 payload bytes.
	 */
	private static int headerLength = urlHeader.length + 2;

	private static byte[] prefix = {0x29, 0x06, 0x06, 0x03, (byte)0xae, (byte)0x81, (byte)0xea, (byte)0x8d, (byte)0xca};
	private static byte[] urlTag = {0x02, 0x05, 0x6a, 0x00, 0x45, (byte)0xc6, 0x0c, 0x03};
	private static byte[] textTag = {0x00, 0x01, 0x03};
	private static byte[] suffixTag = {0x00, 0x01, 0x01};
	
	private static int maxPartLength = 140;
	
	public static byte[][] split(String url, String text){
		//计算总长度并拆分,并填充短信序列号

		if(url==null){url="";}
		// Nulls become empty strings, so even empty input gives the 23 tag bytes and one part.
		if(text==null){text="";}

		url = (true==url.contains("http://"))?url.substring(7) : url;
		byte[] url_ = utf8Bytes(url);
		byte[] text_ = utf8Bytes(text);
		int msgCount = 1;
		// The fixed tags add 9 + 8 + 3 + 3 = 23 bytes. The count is the ceiling of total/128, so a
		// total of exactly 128 gives one part.
		msgCount += (url_.length + text_.length + prefix.length + urlTag.length + textTag.length + suffixTag.length - 1)/(maxPartLength - headerLength);
		byte[][] msgContent = new byte[msgCount][maxPartLength];
		msgContent = fillParts(msgContent, url_, text_);
		return msgContent;
	}

	private static byte[][] fillParts(byte[][] msgContent, byte[] url, byte[] text){
		int allLength = prefix.length + urlTag.length +
				textTag.length + suffixTag.length + text.length
				+ url.length;
		// Assembles the full payload first, so the later cuts may fall inside a tag or a
		// multi-byte UTF-8 character.
		byte[] allMessage = new byte[allLength];
		System.arraycopy(prefix, 0, allMessage, 0, prefix.length);
		System.arraycopy(urlTag, 0, allMessage, prefix.length, urlTag.length);
		System.arraycopy(url, 0, allMessage, prefix.length+urlTag.length, url.length);
		System.arraycopy(textTag, 0, allMessage, prefix.length+urlTag.length+url.length, textTag.length);
		System.arraycopy(text, 0, allMessage, prefix.length+urlTag.length+url.length+textTag.length, text.length);
		System.arraycopy(suffixTag, 0, allMessage, prefix.length+urlTag.length+url.length+textTag.length+text.length, suffixTag.length);
		int splitLength = maxPartLength-headerLength;
		// Taken once per call, so every part of this message carries the same reference.
		byte seq = SequenceGenerator.getInstance().nextSeq();
		for(int i=0;i<msgContent.length;i++){
			int begin = i * splitLength;
			int partLength = 0;
			// The last part is sized to what remains, e.g. a 150-byte payload leaves 22 bytes for
			// part two in a 34-byte array.
			if(begin + splitLength > allLength){
				partLength = allLength-begin;
				msgContent[i] = new byte[partLength + headerLength];
			}else{
				partLength = splitLength;
			}
			// Copies only the first 9 urlHeader bytes; index 9 receives the reference instead of
			// the table's final byte.
			System.arraycopy(urlHeader, 0, msgContent[i], 0, urlHeader.length-1);
			msgContent[i][urlHeader.length-1] = seq;
			// Part count goes at offset 10 and the 1-based index at 11, and the payload slice
			// starts at 12.
			System.arraycopy(ByteUtil.intToBytes(msgContent.length, 1), 0, msgContent[i], urlHeader.length, 1);
			System.arraycopy(ByteUtil.intToBytes(i+1, 1), 0, msgContent[i], urlHeader.length+1, 1);
			System
			.arraycopy(allMessage, begin, msgContent[i], urlHeader.length+2, partLength);
		}
		return msgContent;
	}

	private static byte[] utf8Bytes(String s){
		if(null != s){
    		try {
				return s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}

	public static int countParts(String url, String text) {
		if(url==null){url="";}
		if(text==null){text="";}

		url = (true==url.contains("http://"))?url.substring(7) : url;
		byte[] url_ = utf8Bytes(url);
		byte[] text_ = utf8Bytes(text);

		int msgCount = 1;
		msgCount += (url_.length + text_.length + prefix.length + urlTag.length + textTag.length + suffixTag.length - 1)/(maxPartLength - headerLength);
		return msgCount;
	}

}
