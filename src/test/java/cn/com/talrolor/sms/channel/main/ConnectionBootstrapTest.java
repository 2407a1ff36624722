/*
 * Checks that channel_connect lines become registered channels and parsed parameters. Port 1 is
 * used so no login succeeds; the tests look only at the registry and the parameters.
 */
package cn.com.talrolor.sms.channel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.com.talrolor.sms.channel.TestGateway;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;

import java.util.List;

import org.junit.Test;

public class ConnectionBootstrapTest {

	@Test
	public void startRegistersEachChannelOfChannelConnect() throws Exception {
		// Nothing listens on this port: the channel is registered and keeps retrying.
		TestGateway.start("T300,127.0.0.1,1,t300,secret,10690,SMS,t300,01,0,100,,1,32,2");
		assertNotNull(TestGateway.channel("T300"));
		assertEquals(1, TestGateway.channel("T300").getConnectionParam().getPort());
	}

	@Test
	public void aBlankChannelLineLeavesOutOnlyThatLine() throws Exception {
		// The file is rewritten after the gateway has started, and createParams reads it directly.
		// The blank middle line is skipped rather than ending the read, so T302 is the second of
		// two parameters.
		TestGateway.write("channel/channel_connect", "T301,127.0.0.1,1,t301,secret,10690,SMS,t301,01,0,100,,1,32,2", "",
				"T302,127.0.0.1,1,t302,secret,10690,SMS,t302,01,0,100,,1,32,2");
		List<ConnectionParameter> params = new InitAndUpdateConnection().createParams();
		assertEquals(2, params.size());
		assertEquals("T302", params.get(1).getChannelId());
	}
}
