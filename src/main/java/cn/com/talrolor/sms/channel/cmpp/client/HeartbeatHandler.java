/*
 * Netty inbound handler that reacts to idle events and channel failure for the CmppConnection
 * stored under the channel attribute CMPP_CONN_KEY. Writer-idle and all-idle events make the
 * connection send a heartbeat, reader-idle events only log the channel's state, and any other
 * event goes on down the pipeline. On an exception, or when the channel goes inactive, the
 * connection is marked not connected and not bound. Going inactive also records status and
 * first-error time in Redis.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理断开连接、空闲事件的Handler
 */
public class HeartbeatHandler extends ChannelInboundHandlerAdapter{
	private static final Logger log = LoggerFactory.getLogger(HeartbeatHandler.class);
	
	@Override
	public void channelActive(ChannelHandlerContext ctx)
			throws Exception {
		super.channelActive(ctx);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
			throws Exception {
		if (evt instanceof IdleStateEvent) {
			
			IdleStateEvent event = (IdleStateEvent) evt;
			IdleState state = event.state();
			
			if(state == IdleState.WRITER_IDLE || state == IdleState.ALL_IDLE) {
				
				Attribute<CmppConnection> channelAttr = ctx.channel().attr(CmppConnection.CMPP_CONN_KEY);
	    		CmppConnection conn=channelAttr.get();

				// A channel without an attached connection gets no heartbeat and no log.
				if(conn!=null) {
					conn.sendHeartBeat();
					
					if(log.isDebugEnabled()){
						log.debug("心跳启动!channelId="+conn.getChannelId());
					}
				}
				
			}else{
				log.info("isOpen:"+ctx.channel().isOpen()+",isActive:"+ctx.channel().isActive()+",isRegistered:"+ctx.channel().isRegistered()+",isWritable:"+ctx.channel().isWritable());
			}
		} 
		else {
			super.userEventTriggered(ctx, evt);
		}
	}
	
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)  
            throws Exception {  
		cause.printStackTrace();
		log.error("HeartHandler Exception:"+cause.getMessage(),cause);
		
		Attribute<CmppConnection> channelAttr = ctx.channel().attr(CmppConnection.CMPP_CONN_KEY);
		CmppConnection conn=channelAttr.get();
		if(conn!=null) {
			log.error("HeartHandler Exception:"+cause.getMessage()+",channelId="+conn.getChannelId());
			// Clearing both flags here, as well as in channelInactive, leaves the connection
			// marked down even before the close below completes.
			conn.setConnected(false);
			conn.setBind(false);
		}
		ctx.close();
		
    }
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx)
			throws Exception {
		super.channelInactive(ctx);
		 
		Attribute<CmppConnection> channelAttr = ctx.channel().attr(CmppConnection.CMPP_CONN_KEY);
		CmppConnection conn=channelAttr.get();
		
		// An inactive channel can still report itself open, so it is closed before the connection
		// state is reset.
		if(ctx.channel().isOpen()) {
			ctx.channel().close();
 
		}
		
		if(conn!=null){
			log.info("HeartHandler 掉线了~~~~~~ 开启重连机制,channelId="+conn.getName()+",isStop:"+conn.isStop());
			
			conn.setConnected(false);
			conn.setBind(false);
			
			String result = JedisUtil.get("channel_conn_status_"+conn.getChannelId());
			// The -1 markers expire after 120 seconds and are written only when no channel status
			// value exists, so an existing status is not overwritten.
			if(result == null || "".equals(result)) {
				JedisUtil.setex("channel_conn_status_"+conn.getChannelId(), "-1", 120);
				JedisUtil.setex("channel_subconn_status_"+conn.getName(), "-1", 120);
			}
			
			String now = LocalDateTime.now().toString();
			// setnx writes only if the key is absent, so the first recorded disconnect time is
			// kept across later ones.
			JedisUtil.setnx("channel_conn_error_"+conn.getChannelId(), now);
		}
	}
}
