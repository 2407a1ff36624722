/*
 * Returns the 16-byte MD5 digest of a string encoded in the platform default charset; if MD5 is
 * unavailable, an IllegalStateException is thrown.
 */
package cn.com.talrolor.sms.channel.cmpp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static byte[] digest(String content) {
		try {
			return MessageDigest.getInstance("MD5").digest(content.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
