package cn.com.talrolor.sms.channel.smpp;

/**
 * Big-endian 4-byte integers of the SMPP header.
 */
public class SmppCodec {

	public static int bytesToInt(byte[] buff, int off) {
		return (buff[off] & 0xFF) << 24 | (buff[off + 1] & 0xFF) << 16 | (buff[off + 2] & 0xFF) << 8 | (buff[off + 3] & 0xFF);
	}

	public static void intToBytes(int value, byte[] buff, int off) {
		buff[off] = (byte) (value >>> 24);
		buff[off + 1] = (byte) (value >>> 16);
		buff[off + 2] = (byte) (value >>> 8);
		buff[off + 3] = (byte) value;
	}

	public static byte[] toByteArray(int value) {
		byte[] buff = new byte[4];
		intToBytes(value, buff, 0);
		return buff;
	}

	public static String bytesToString(byte[] buff) {
		return HexCodec.toHexString(buff);
	}
}
