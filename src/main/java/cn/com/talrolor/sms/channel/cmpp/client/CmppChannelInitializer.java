/*
 * Builds each new socket channel's pipeline in a fixed order: frame splitting, idle detection,
 * heartbeat, byte-array conversion and packet handling.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class CmppChannelInitializer extends ChannelInitializer<SocketChannel> {

	private static final int frameLengthFieldLength = 4;// 长度字段占的字节数

	private static final int frameLengthFieldOffset = 0;// 长度字段偏移量

	/**
	 * The length field counts the whole packet, itself included, so the frame length is value - 4
	 * + 4. A value of 12 yields a 12-byte frame, which keeps its header because nothing is
	 * stripped.
	 */
	private static final int frameLengthAdjustment = -4; // 长度调节值

	private static final int initialBytesToStrip = 0; // 丢弃的起始字节数

	private static final int maxFrameLength = 500; // 单个包的最大长度

	protected void addHandlers(SocketChannel ch) throws Exception {

		final ChannelPipeline pipeline = ch.pipeline();
		// 按消息头中的总长度拆包，保证每次收到一个完整的包
		pipeline.addLast(LengthFieldBasedFrameDecoder.class.getSimpleName(),
				new LengthFieldBasedFrameDecoder(maxFrameLength,
						frameLengthFieldOffset, frameLengthFieldLength,
						frameLengthAdjustment, initialBytesToStrip, true));

		// Fires an all-idle event after 10 seconds with no reads or writes. The HeartbeatHandler
		// added after it receives that event.
		pipeline.addLast(IdleStateHandler.class.getSimpleName(),
				new IdleStateHandler(0, 0 , 10, TimeUnit.SECONDS));
		// 心跳检测
		pipeline.addLast(HeartbeatHandler.class.getSimpleName(),
				new HeartbeatHandler());

		pipeline.addLast(ByteArrayDecoder.class.getSimpleName(),
				new ByteArrayDecoder());

		// CmppClientHandler casts every message to byte[], so the decoder before it must emit byte
		// arrays.
		pipeline.addLast(CmppClientHandler.class.getSimpleName(),
				new CmppClientHandler());

	}

	@Override
	protected void initChannel(SocketChannel channel) throws Exception {
		addHandlers(channel);

	}

}
