/*
 * Two parameters with only the same channel id set must be equal with matching hash codes, since a
 * HashSet then keeps just one.
 */
package cn.com.talrolor.sms.channel.bo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ConnectionParameterTest {

	@Test
	public void equalParametersAreOneEntryOfAHashSet() {
		ConnectionParameter a = new ConnectionParameter();
		a.setChannelId("C1");
		ConnectionParameter b = new ConnectionParameter();
		b.setChannelId("C1");
		assertEquals(1, new HashSet<ConnectionParameter>(Arrays.asList(a, b)).size());
	}
}
