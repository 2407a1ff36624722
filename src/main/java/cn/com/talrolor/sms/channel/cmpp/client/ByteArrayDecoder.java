package cn.com.talrolor.sms.channel.cmpp.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * 字节解码类
 * 
 */
public class ByteArrayDecoder extends MessageToMessageDecoder<ByteBuf> {
	
	/**
	 * 解码字节流
	 * 
	 * @param ctx
	 *            通道上下文对象
	 * @param in
	 *            字节流缓冲对象
	 * @param out
	 *            解码对象列表
	 * @throws Exception
	 *             解码异常
	 */
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in,
			List<Object> out) throws Exception {
		// No framing is done here. Each inbound ByteBuf becomes one byte[] holding exactly its
		// readable bytes, and the buffer is fully read.
		final byte[] cmdBytes = new byte[in.readableBytes()];
		in.readBytes(cmdBytes);

		out.add(cmdBytes);
	}
}
