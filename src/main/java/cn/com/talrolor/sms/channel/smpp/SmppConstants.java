/*
 * Shared constants for the SMPP channel: millisecond timeouts, small byte values used as protocol
 * field defaults, size limits, and charset names spelled as the JDK spells them.
 */
package cn.com.talrolor.sms.channel.smpp;

public class SmppConstants {

	public static final long ONE_MINUTE_MS = 60000L;

	public static final long TEN_SECONDS_MS = 10000L;

	/**
	 * Same value as ONE_MINUTE_MS but a separate name, so changing one leaves the other as it is.
	 */
	public static final long TIMEOUT_MS = 60000L;

	public static final long ZERO_LONG = 0L;

	public static final long NEGATIVE_ONE_LONG = -1L;

	public static final byte BYTE_VALUE_0 = 0;

	public static final byte BYTE_VALUE_1 = 1;

	public static final byte BYTE_VALUE_2 = 2;

	public static final byte BYTE_VALUE_3 = 3;

	public static final byte BYTE_VALUE_4 = 4;

	public static final byte BYTE_VALUE_5 = 5;

	public static final byte BYTE_VALUE_6 = 6;

	public static final byte BYTE_VALUE_7 = 7;

	public static final byte NPI_ZERO = 0;

	/**
	 * SubmitMessage uses TON_ONE and NPI_ONE as the default type-of-number and numbering-plan
	 * bytes for both its source and destination addresses.
	 */
	public static final byte TON_ONE = 1;

	public static final byte NPI_ONE = 1;

	/**
	 * The _ALT constants repeat the values of BYTE_VALUE_3, BYTE_VALUE_4 and BYTE_VALUE_6 under
	 * their own names.
	 */
	public static final byte BYTE_VALUE_3_ALT = 3;

	public static final byte BYTE_VALUE_4_ALT = 4;

	public static final byte BYTE_VALUE_6_ALT = 6;

	public static final byte BYTE_VALUE_8 = 8;

	public static final byte BYTE_VALUE_9 = 9;
	
	public static final byte BYTE_VALUE_10 = 10;
	
	public static final byte BYTE_VALUE_14 = 14;
	
	public static final byte BYTE_VALUE_18 = 18;

	public static final byte BYTE_VALUE_15 = 15;

	public static final int BUFFER_SIZE = 1024;

	/**
	 * 2^16 - 1, the largest value a 16-bit unsigned field can carry.
	 */
	public static final int MAX_UNSIGNED_SHORT = 65535;

	public static final int VALUE_SEVEN = 7;    

	public static final String ENCODING_ASCII = "ASCII"; 

	public static final String ENCODING_CP1252 = "Cp1252";

	public static final String ENCODING_ISO8859_1 = "ISO8859_1";

	/**
	 * In the JDK, UnicodeBig and UnicodeLittle write a byte-order mark when encoding, while the
	 * Unmarked variants write none.
	 */
	public static final String ENCODING_UNICODE_BIG = "UnicodeBig";

	public static final String ENCODING_UNICODE_BIG_UNMARKED = "UnicodeBigUnmarked";

	public static final String ENCODING_UNICODE_LITTLE = "UnicodeLittle";

	public static final String ENCODING_UNICODE_LITTLE_UNMARKED = "UnicodeLittleUnmarked";

	public static final String ENCODING_UTF8 = "UTF8";

	public static final String ENCODING_UTF16 = "UTF-16";

}
