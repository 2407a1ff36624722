/*
 * Checks the three splitters and the GSM 7-bit charset by byte lengths and header bytes. A
 * multi-part result starts with a six-byte header: 05 00 03, a reference byte, the part total and
 * the one-based index.
 */
package cn.com.talrolor.sms.channel.cmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.talrolor.sms.channel.util.GsmCharsetProvider;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

public class SplitterTest {

	private static Charset gsm = new GsmCharsetProvider().charsetForName("X-Gsm7Bit");

	@Test
	public void gsm7BitSplitsEnglishTextIn153SeptetParts() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			text.append("Hello @ world ");
		}
		byte[][] parts = new Gsm7BitSplitter().split(text.toString());
		assertEquals(2, parts.length);
		// 153 septets plus the 6 header bytes give 159, so each septet takes one byte here; the
		// 280-character text leaves 127 for part two.
		assertEquals(159, parts[0].length);
		assertArrayEquals(new byte[] {5, 0, 3, 0, 2, 1}, Arrays.copyOf(parts[0], 6));
		assertEquals(0x00, parts[0][12]); // '@' is septet 0
		assertEquals(280 - 153 + 6, parts[1].length);
	}

	@Test
	public void gsmExtensionCharactersTakeAnEscapeAndComeBack() {
		byte[] bytes = "{€}".getBytes(gsm);
		assertArrayEquals(new byte[] {0x1B, 0x28, 0x1B, 0x65, 0x1B, 0x29}, bytes);
		assertEquals("{€}", new String(bytes, gsm));
		// A character outside the alphabet comes back as '?'.
		assertEquals("?", new String("中".getBytes(gsm), gsm));
	}

	@Test
	public void ucsSplitterWritesTotalAndIndexInItsHeader() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 70; i++) {
			text.append('中');
		}
		byte[][] parts = new UcsSplitter().split(text.toString());
		assertEquals(2, parts.length);
		assertArrayEquals(new byte[] {5, 0, 3, 0, 2, 2}, Arrays.copyOf(parts[1], 6));
		// Two bytes per character: 67 characters make 134 bytes, and the remaining 3 of the 70 go
		// to the second part, read back from offset 6.
		assertEquals(134 + 6, parts[0].length);
		assertEquals("中中中", new String(parts[1], 6, 6, "UnicodeBigUnmarked"));
	}

	@Test
	public void urlPayloadOfExactlyOnePartGivesOnePart() {
		// 23 tag bytes and 105 text bytes fill the 128 payload bytes of one part
		byte[][] parts = UrlSmsSplitter.split("", new String(new char[105]).replace('\0', 'a'));
		assertEquals(1, parts.length);
		assertEquals(140, parts[0].length);
		assertEquals(1, parts[0][10]);
	}
}
