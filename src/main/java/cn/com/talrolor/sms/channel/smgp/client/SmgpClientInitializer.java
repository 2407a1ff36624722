/*
 * Sets up each SMGP client channel. Inbound bytes are cut into whole packets by their length
 * field, then pass the idle timer, HeartbeatHandler, ByteArrayDecoder and SmgpClientHandler, in
 * the order they are added.
 */
package cn.com.talrolor.sms.channel.smgp.client;

import cn.com.talrolor.sms.channel.cmpp.client.ByteArrayDecoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class SmgpClientInitializer extends ChannelInitializer<SocketChannel> {

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		// TotalLength is the first 4 bytes and counts the whole packet, hence -4.
		pipeline.addLast(LengthFieldBasedFrameDecoder.class.getSimpleName(), new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, -4, 0, true));
		// After 20 seconds with no read or write, this handler fires an idle event, and
		// HeartbeatHandler, next in line, sees it first.
		pipeline.addLast(IdleStateHandler.class.getSimpleName(), new IdleStateHandler(0, 0, 20, TimeUnit.SECONDS));
		pipeline.addLast(HeartbeatHandler.class.getSimpleName(), new HeartbeatHandler());
		pipeline.addLast(ByteArrayDecoder.class.getSimpleName(), new ByteArrayDecoder());
		pipeline.addLast(SmgpClientHandler.class.getSimpleName(), new SmgpClientHandler());
	}
}
