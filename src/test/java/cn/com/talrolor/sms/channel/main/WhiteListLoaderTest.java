/*
 * white_object lines are sp,mdn pairs; a blank line between two entries for sp 9 must not keep the
 * later mdn out of the list.
 */
package cn.com.talrolor.sms.channel.main;

import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.channel.TestGateway;

import org.junit.Test;

public class WhiteListLoaderTest {

	@Test
	public void aLineWithoutAnMdnLeavesTheLinesAfterIt() throws Exception {
		TestGateway.write("white/white_object", "9,13700000091", "", "9,13700000092");
		WhiteListLoader.getInstance().reloadIfModified();
		assertTrue(WhiteListLoader.getInstance().getSpWhiteList("9").containsKey("13700000092"));
	}
}
