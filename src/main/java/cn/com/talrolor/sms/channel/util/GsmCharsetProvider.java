/*
 * Provides one charset. Its encoder maps each character to its index in BASIC, or to ESC plus the
 * code paired with it in EXT_CHARS, and its decoder reverses this. charsetForName matches the name
 * or an alias, ignoring case.
 */
package cn.com.talrolor.sms.channel.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The GSM 03.38 default alphabet as the charset "X-Gsm7Bit": one septet per byte (not packed),
 * characters of the extension table as 0x1B followed by their code.
 */
public class GsmCharsetProvider extends CharsetProvider {

	/**
	 * BASIC has 128 characters, one per septet value, with the escape itself at index 27 (0x1B);
	 * for example, '@' is 0 and 'A' is 65.
	 */
	private static final String BASIC = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
	private static final String EXT_CHARS = "\f^{}\\[~]|€";
	/**
	 * EXT_CODES[i] is the code of EXT_CHARS[i], so both must keep the same order and length.
	 */
	private static final byte[] EXT_CODES = {0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65};
	private static final byte ESC = 0x1B;

	private static final Charset GSM = new Charset("X-Gsm7Bit", new String[] {"GSM7", "GSM-7"}) {
		@Override
		public boolean contains(Charset cs) {
			return cs == this;
		}

		@Override
		public CharsetDecoder newDecoder() {
			return new CharsetDecoder(this, 1f, 1f) {
				@Override
				protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
					while (in.hasRemaining()) {
						// The byte is peeked and its high bit dropped, so any byte indexes BASIC;
						// the position moves only after a character has been written.
						int b = in.get(in.position()) & 0x7F;
						char c = BASIC.charAt(b);
						int used = 1;
						if (b == ESC) {
							if (in.remaining() < 2) {
								// A trailing ESC without its code byte is left unread for a later
								// call with more input.
								return CoderResult.UNDERFLOW;
							}
							int code = in.get(in.position() + 1) & 0x7F;
							int i = indexOf(EXT_CODES, code);
							// A code not in EXT_CODES falls back to its BASIC character.
							c = i >= 0 ? EXT_CHARS.charAt(i) : BASIC.charAt(code);
							used = 2;
						}
						if (!out.hasRemaining()) {
							return CoderResult.OVERFLOW;
						}
						out.put(c);
						in.position(in.position() + used);
					}
					return CoderResult.UNDERFLOW;
				}
			};
		}

		@Override
		public CharsetEncoder newEncoder() {
			return new CharsetEncoder(this, 1f, 2f) {
				@Override
				protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
					while (in.hasRemaining()) {
						char c = in.get(in.position());
						// The escape character has no mapping of its own, so a literal 0x1B in the
						// text is unmappable.
						int basic = c == ESC ? -1 : BASIC.indexOf(c);
						int ext = EXT_CHARS.indexOf(c);
						if (basic < 0 && ext < 0) {
							return CoderResult.unmappableForLength(1);
						}
						// Room for the whole one- or two-byte sequence is checked first, so a
						// character such as '€' never leaves a lone ESC in out.
						if (out.remaining() < (basic >= 0 ? 1 : 2)) {
							return CoderResult.OVERFLOW;
						}
						if (basic >= 0) {
							out.put((byte) basic);
						} else {
							out.put(ESC).put(EXT_CODES[ext]);
						}
						in.position(in.position() + 1);
					}
					return CoderResult.UNDERFLOW;
				}
			};
		}
	};

	private static int indexOf(byte[] codes, int code) {
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == code) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Iterator<Charset> charsets() {
		return Collections.singletonList(GSM).iterator();
	}

	@Override
	public Charset charsetForName(String charsetName) {
		if (GSM.name().equalsIgnoreCase(charsetName) || GSM.aliases().stream().anyMatch(a -> a.equalsIgnoreCase(charsetName))) {
			return GSM;
		}
		return null;
	}
}
