/*
 * Watches a pipeline's idle and disconnect events and keeps the SgipConnection stored as a channel
 * attribute in step with the socket. On writer-idle or all-idle it sends an unbind, clears the
 * connected and bound flags and closes the channel; reader-idle only logs. Exceptions and
 * inactivity clear the same two flags, and SgipClientHandler clears them too on its own errors and
 * disconnects.
 */
package cn.com.talrolor.sms.channel.sgip.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(HeartHandler.class);

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent event = (IdleStateEvent) evt;
			IdleState state = event.state();
			// With the 0, 0, 20 s IdleStateHandler that SgipChannelInitializer installs, only
			// ALL_IDLE ever fires, meaning 20 s passed with neither a read nor a write.
			if (state == IdleState.WRITER_IDLE || state == IdleState.ALL_IDLE) {
				Attribute<SgipConnection> channelAttr = ctx.channel().attr(SgipConnection.CONN_ATTR_KEY);
				SgipConnection client = channelAttr.get();
				if (null != client) {
					// The unbind is issued before close(), while the channel is still open.
					client.sendUnbind();
					log.info("sgip HeartHandler channelId="+client.getName() + ",state:"+state+",isOpen:"+ctx.channel().isOpen()+",isActive:"+ctx.channel().isActive()+",isWritable:"+ctx.channel().isWritable()+",isRegistered:"+ctx.channel().isRegistered());
					
					client.setConnected(false);
					client.setBind(false);
					ctx.channel().close();
				}
			}
			else{
				log.info("sgip isOpen:"+ctx.channel().isOpen()+",isActive:"+ctx.channel().isActive()+",isRegistered:"+ctx.channel().isRegistered()+",isWritable:"+ctx.channel().isWritable());
			}
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		Attribute<SgipConnection> channelAttr = ctx.channel().attr(SgipConnection.CONN_ATTR_KEY);
		SgipConnection client = channelAttr.get();
		if (null != client) {
			log.info("sgip HeartHandler Exception," + cause.getMessage() + ",channelId=" + client.getName());
			client.setConnected(false);
			client.setBind(false);
		}

		// The channel is closed even when no connection attribute is set.
		ctx.close();
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
		// Forwarded first, so later handlers in the pipeline also see the inactive event.
		super.channelInactive(ctx);

		Attribute<SgipConnection> channelAttr = ctx.channel().attr(SgipConnection.CONN_ATTR_KEY);
		SgipConnection client = channelAttr.get();
		if (null != client) {
			log.info("sgip HeartHandler 掉线了~~~~~~ 开启重连机制,channelId="+client.getName());
			client.setConnected(false);
			client.setBind(false);
		}
		if (ctx.channel().isOpen()) {
			ctx.channel().close();
		}
	}
}
