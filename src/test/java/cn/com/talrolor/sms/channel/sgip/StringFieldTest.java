package cn.com.talrolor.sms.channel.sgip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringFieldTest {

	@Test
	public void twoByteTextTakesOnlyItsOwnBytes() throws Exception {
		// a 4-byte UTF-16 field "ab" followed by the bytes of the next field
		byte[] buff = "abcd".getBytes("UnicodeBigUnmarked");
		StringField field = new StringField(4, "UnicodeBigUnmarked");
		field.decode(buff, buff.length);
		assertEquals("ab", field.getValue());
	}
}
