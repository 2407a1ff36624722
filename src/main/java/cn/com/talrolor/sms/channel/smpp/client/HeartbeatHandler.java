/*
 * Turns idle-timeout events into SMPP heartbeats and clears connection state when the channel
 * fails or closes. It looks up the SmppConnection stored under SMPP_CONN_KEY on the channel. On
 * writer or all idle it asks that connection to send a heartbeat. On an exception or inactivity it
 * clears the connected and bound flags, and on inactivity it also writes -1 status keys through
 * JedisUtil.
 */
package cn.com.talrolor.sms.channel.smpp.client;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(HeartbeatHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            IdleState state = event.state();
            // With the IdleStateHandler from SmppChannelInitializer only ALL_IDLE fires, after 20
            // seconds with no reads or writes; a channel with no connection attached sends no
            // heartbeat.
            if (state == IdleState.WRITER_IDLE || state==IdleState.ALL_IDLE) {
            	Attribute<SmppConnection> channelAttr = ctx.channel().attr(SmppConnection.SMPP_CONN_KEY);
                SmppConnection conn = channelAttr.get();
                if(conn != null) {
                	conn.sendHeartbeat();
                	if (log.isDebugEnabled()) {
                		log.debug("心跳启动!channelId=" + conn.getChannelId());
                	}
                }
            	
            }else{
            	// Reader-idle events only log the channel flags; nothing is sent or closed.
            	log.info("isOpen:"+ctx.channel().isOpen()+",isActive:"+ctx.channel().isActive()+",isRegistered:"+ctx.channel().isRegistered()+",isWritable:"+ctx.channel().isWritable());
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    	cause.printStackTrace();
    	log.error("HeartHandler Exception:"+cause.getMessage(),cause);
    	// The exception is not passed further down the pipeline, and the flags are cleared before
    	// the close is requested.
    	Attribute<SmppConnection> channelAttr = ctx.channel().attr(SmppConnection.SMPP_CONN_KEY);
        SmppConnection conn = channelAttr.get();
        if(conn !=null){
        	log.error("HeartHandler Exception:"+cause.getMessage()+",channelId="+conn.getChannelId());
        	conn.setConnected(false);
        	conn.setBind(false);
        }
        ctx.close();
    }
    

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// super forwards the event first, so SmppClientHandler also runs its own channelInactive;
		// keys for both the channel id and the connection name are set to -1 with an expiry
		// argument of 120.
		super.channelInactive(ctx);
		Attribute<SmppConnection> channelAttr = ctx.channel().attr(SmppConnection.SMPP_CONN_KEY);
		SmppConnection conn = channelAttr.get();
		if(ctx.channel().isOpen()){
			ctx.channel().close();
		}
		if(conn !=null){
			log.info("HeartHandler 掉线了~~~~~~ 开启重连机制,channelId="+conn.getName());
			conn.setConnected(false);
			conn.setBind(false);
			JedisUtil.setex("channel_conn_status_"+conn.getChannelId(), "-1",120);
			JedisUtil.setex("channel_subconn_status_"+conn.getName(), "-1",120);
        }
	}
    
    
}
