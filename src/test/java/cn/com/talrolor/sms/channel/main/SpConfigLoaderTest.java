/*
 * Checks the sp file parser, which reads tab-separated key=value lines keyed by spId from
 * sp/sp_file under connect_file_path. In the second test, the blank line must not stop parsing of
 * the spId 8 line after it.
 */
package cn.com.talrolor.sms.channel.main;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.sms.channel.TestGateway;

import org.junit.Test;

public class SpConfigLoaderTest {

	@Test
	public void loadsTheSpFileUnderConnectFilePath() throws Exception {
		TestGateway.write("sp/sp_file", "spId=7\tsp_type=2\tis_open_channel_limit=1");
		SpConfigLoader.getInstance().reloadIfModified();
		assertEquals("2", SpConfigLoader.getInstance().getSpMap().get("7").get("sp_type"));
	}

	@Test
	public void aLineWithoutSpIdLeavesTheLinesAfterIt() throws Exception {
		TestGateway.write("sp/sp_file", "spId=7\tsp_type=2", "", "spId=8\tsp_type=3");
		SpConfigLoader.getInstance().reloadIfModified();
		assertEquals("3", SpConfigLoader.getInstance().getSpMap().get("8").get("sp_type"));
	}
}
