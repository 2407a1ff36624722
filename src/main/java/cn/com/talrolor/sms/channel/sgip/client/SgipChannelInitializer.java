/*
 * Builds each new socket channel's inbound pipeline, with handlers running in the order they are
 * added. The stream is cut into whole SGIP messages, idleness is watched, idle and disconnect
 * events are handled, and frames are turned into byte arrays and dispatched.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import cn.com.talrolor.sms.channel.cmpp.client.ByteArrayDecoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class SgipChannelInitializer extends ChannelInitializer<SocketChannel> {
	private static final int LENGTH_FIELD_LENGTH = 4;
    private static final int LENGTH_FIELD_OFFSET = 0;
    /**
     * The length field counts the whole message, including its own 4 bytes. So a value of 29
     * yields a 29-byte frame (29 - 4 + 0 + 4). Nothing is stripped, which leaves the header for
     * MessageHeader to decode.
     */
    private static final int LENGTH_ADJUSTMENT = -(LENGTH_FIELD_LENGTH);
    private static final int INITIAL_BYTES_TO_STRIP = 0;
   
    protected void initPipeline(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(LengthFieldBasedFrameDecoder.class.getSimpleName(), new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, LENGTH_FIELD_OFFSET, LENGTH_FIELD_LENGTH,LENGTH_ADJUSTMENT,INITIAL_BYTES_TO_STRIP,true));
        pipeline.addLast(IdleStateHandler.class.getSimpleName(), new IdleStateHandler(0, 0, 20, TimeUnit.SECONDS));
        pipeline.addLast(HeartHandler.class.getSimpleName(), new HeartHandler());
        pipeline.addLast(ByteArrayDecoder.class.getSimpleName(), new ByteArrayDecoder());
        pipeline.addLast(SgipClientHandler.class.getSimpleName(), new SgipClientHandler());
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        this.initPipeline(channel);
    }
}
