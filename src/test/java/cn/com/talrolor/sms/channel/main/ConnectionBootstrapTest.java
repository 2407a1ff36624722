package cn.com.talrolor.sms.channel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.com.talrolor.sms.channel.TestGateway;

import org.junit.Test;

public class ConnectionBootstrapTest {

	@Test
	public void startRegistersEachChannelOfChannelConnect() throws Exception {
		// Nothing listens on this port: the channel is registered and keeps retrying.
		TestGateway.start("T300,127.0.0.1,1,t300,secret,10690,SMS,t300,01,0,100,,1,32,2");
		assertNotNull(TestGateway.channel("T300"));
		assertEquals(1, TestGateway.channel("T300").getConnectionParam().getPort());
	}
}
