/*
 * Netty inbound handler that keeps an SMGP link alive and records when it is lost. Write-idle or
 * all-idle events make the channel's SmgpConnection send an active test. Errors and disconnects
 * clear the connection's connected and bind flags and close the channel; a disconnect also writes
 * status keys through JedisUtil, built from the channel id and connection name. The connection is
 * read from the channel attribute SmgpConnection.connAttrKey, and the steps that need it are
 * skipped when that attribute is unset.
 */
package cn.com.talrolor.sms.channel.smgp.client;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.Attribute;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory
	.getLogger(HeartbeatHandler.class);
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
	}

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            IdleState state = event.state();
            // Reader-idle events match neither branch, so they are neither acted on nor passed
            // down the pipeline.
            if (state == IdleState.WRITER_IDLE || state==IdleState.ALL_IDLE ) {
            	//发送心跳
				Attribute<SmgpConnection> channelAttr = ctx.channel()
						.attr(SmgpConnection.connAttrKey);
				SmgpConnection client = channelAttr.get();
				if(client!=null){
					client.sendActiveTest();
					if(log.isDebugEnabled()){
						log.debug("心跳启动!channelId="+client.getChannelId());
					}
				}	
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    		throws Exception {
    	cause.printStackTrace();
    	log.error("HeartHandler Exception:" + cause.getMessage(), cause);
    	Attribute<SmgpConnection> channelAttr = ctx.channel()
    			.attr(SmgpConnection.connAttrKey);
    	SmgpConnection client = channelAttr.get();
    	if(client!=null){
    		log.error("HeartHandler Exception:" + cause.getMessage() + ",channelId="
    				+ client.getChannelId());
			client.setConnected(false);
			client.setBind(false);
    	}   
    	ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    	super.channelInactive(ctx);
    	Attribute<SmgpConnection> channelAttr = ctx.channel()
    			.attr(SmgpConnection.connAttrKey);
    	SmgpConnection client = channelAttr.get();
    	if(client!=null){
    		log.info("HeartHandler 掉线了~~~~~~ 开启重连机制,channelId=" + client.getName());	
    		client.setConnected(false);
    		client.setBind(false);
    		String result = JedisUtil.get("channel_conn_status_"+client.getChannelId());
    		// The status keys are set to "-1" with a 120-second lifetime only when the channel
    		// status key is absent or empty, so an existing status is left in place.
    		if(result==null||"".equals(result)){//设置一个存活时间的
    			JedisUtil.setex("channel_conn_status_"+client.getChannelId(), "-1", 2*60);
    			JedisUtil.setex("channel_subconn_status_"+client.getName(), "-1", 2*60);   		
    		}
    		String now = LocalDateTime.now().toString();
    		// The error time is written with setnx, which sets only an absent key, so a timestamp
    		// already stored is not moved forward by later drops.
    		JedisUtil.setnx("channel_conn_error_"+client.getChannelId(), now); 
    	}
    	
    	if (ctx.channel().isOpen()) {
			ctx.channel().close();
		}
    }
}
