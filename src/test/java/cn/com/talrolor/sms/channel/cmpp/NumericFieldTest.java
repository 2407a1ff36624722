/*
 * Checks that 4- and 8-byte big-endian fields parse as unsigned: a leading 0x80 gives 0x80000001,
 * not a negative number, and the leading 0x01 of the 8-byte id keeps its place.
 */
package cn.com.talrolor.sms.channel.cmpp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumericFieldTest {

	@Test
	public void parsedValuesAreUnsignedAndKeepTheirHighBytes() {
		NumericField commandId = new NumericField(4);
		commandId.parse(new byte[] {(byte) 0x80, 0, 0, 1}, 4);
		assertEquals(0x80000001L, commandId.getValue());
		NumericField msgId = new NumericField(8);
		msgId.parse(new byte[] {1, 0, 0, 0, 0, 0, 0, 2}, 8);
		assertEquals(0x0100000000000002L, msgId.getValue());
	}
}
