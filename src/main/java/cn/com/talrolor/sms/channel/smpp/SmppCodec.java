/*
 * Reads and writes SMPP header integers. The bytes 00 00 01 00 read as 256, and intToBytes copies
 * exactly four bytes into buff starting at off.
 */
package cn.com.talrolor.sms.channel.smpp;

import cn.com.talrolor.sms.channel.cmpp.ByteUtil;

/**
 * Big-endian 4-byte integers of the SMPP header.
 */
public class SmppCodec {

	public static int bytesToInt(byte[] buff, int off) {
		return cn.com.talrolor.sms.channel.util.ByteUtil.readInt(buff, off);
	}

	public static void intToBytes(int value, byte[] buff, int off) {
		System.arraycopy(toByteArray(value), 0, buff, off, 4);
	}

	public static byte[] toByteArray(int value) {
		return ByteUtil.intToBytes(value, 4);
	}

	public static String bytesToString(byte[] buff) {
		return HexCodec.toHexString(buff);
	}
}
