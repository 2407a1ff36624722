/*
 * Simulates a pool file that is still being copied when its .done marker appears: the first reload
 * runs while phone_pool lists only Q1, and a second reload must then pick up the finished file
 * with Q1 and Q2. The finally block deletes the .tmp and .done files so other tests see only
 * phone_pool.
 */
package cn.com.talrolor.sms.channel.main;

import static org.junit.Assert.assertEquals;

import cn.com.talrolor.sms.channel.TestGateway;

import java.util.Arrays;

import org.junit.Test;

public class PhonePoolChannelLoaderTest {

	@Test
	public void aPoolFileCopiedAfterItsDoneFileIsStillLoaded() throws Exception {
		try {
			TestGateway.write("phone_pool_channel/phone_pool", "channlId=Q1");
			TestGateway.write("phone_pool_channel/phone_pool.tmp", "channlId=Q1", "channlId=Q2");
			TestGateway.write("phone_pool_channel/phone_pool.done", "");
			PhonePoolChannelLoader.getInstance().reload();
			TestGateway.write("phone_pool_channel/phone_pool", "channlId=Q1", "channlId=Q2");
			PhonePoolChannelLoader.getInstance().reload();
			assertEquals(Arrays.asList("Q1", "Q2"), PhonePoolChannelLoader.getInstance().getPhonePoolChannelMap().get("phonepool_channelid"));
		} finally {
			TestGateway.ruleFile("phone_pool_channel/phone_pool.tmp").delete();
			TestGateway.ruleFile("phone_pool_channel/phone_pool.done").delete();
		}
	}
}
