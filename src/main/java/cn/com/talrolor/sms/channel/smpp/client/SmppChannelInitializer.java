/*
 * Builds the pipeline for each new SMPP client socket: frame by length, watch for idleness, handle
 * heartbeats and failures, convert frames to byte arrays, then hand them to a fresh
 * SmppClientHandler.
 */
package cn.com.talrolor.sms.channel.smpp.client;

import cn.com.talrolor.sms.channel.cmpp.client.ByteArrayDecoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class SmppChannelInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * With a 4-byte length at offset 0, an adjustment of -4 and nothing stripped, a length value
     * of 16 yields one 16-byte frame that still starts with its header.
     */
    private static final int lengthFieldLength = 4,lengthFieldOffset = 0,lengthAdjustment = -4,initialBytesToStrip = 0;

    
    protected void initPipeline(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        /**
	    * 参数一：最大帧字节数；
	    * 参数二：长度字段的偏移字节数；
		* 参数三：长度字段本身的字节数；
		* 参数四：长度值的调整；SMPP协议中长度包含长度字段本身，所以设置为 -4；
		* 参数五：解码后从帧开头去掉的字节数；
		* 参数六：failFast，超过最大帧长度时立即抛出异常；
        */
    	pipeline.addLast(LengthFieldBasedFrameDecoder.class.getSimpleName(),new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip,true));
    	// 心跳处理，实际调用的是 HeartbeatHandler 中的 userEventTriggered 方法
    	// 如果在20秒内channel没有读写操作，就会发出一个IdleState#ALL_IDLE事件
        pipeline.addLast(IdleStateHandler.class.getSimpleName(), new IdleStateHandler(0L, 0L, 20L, TimeUnit.SECONDS));
        
    	// HeartbeatHandler must stay after IdleStateHandler to receive its idle events.
    	pipeline.addLast(HeartbeatHandler.class.getSimpleName(),new HeartbeatHandler());
    	// SmppClientHandler casts every inbound message to byte[], so this decoder must stay right
    	// before it.
    	pipeline.addLast(ByteArrayDecoder.class.getSimpleName(), new ByteArrayDecoder());
        //客户端处理器
    	pipeline.addLast(SmppClientHandler.class.getSimpleName(), new SmppClientHandler());
       
    }

    @Override
    protected void initChannel(SocketChannel channel) throws Exception {
        this.initPipeline(channel);
    }

}
