/*
 * Applies channel connection changes given as JSON lines. Each line's opType chooses the path:
 * "rm" removes the channel named by channelId. Any other value passes the remaining fields, mapped
 * onto ConnectionParameter, to InitAndUpdateConnection's add-or-update path. A failure is logged
 * per line, so one bad line does not stop a batch.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.bo.ConnectionParameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通道连接修改
 * 
 *
 */
public class ChannelUpdateHandler extends MessageParser {
	
	private static Logger log = LoggerFactory.getLogger(ChannelUpdateHandler.class);
	
	@Override
	public void parseLine(String msg) {
		try {
			long begin = System.currentTimeMillis();
			JSONObject obj = JSONObject.parseObject(msg);
			String opType = obj.getString("opType");
			// opType is removed before mapping, so it is not among the fields handed to
			// ConnectionParameter.
			obj.remove("opType");
			
			if("rm".equals(opType)){
				String channelId = obj.getString("channelId");
				InitAndUpdateConnection.rmConnectionOld(channelId);
			} else {
				InitAndUpdateConnection.addAndUpdateConnectionOld(opType, JSON.toJavaObject(obj, ConnectionParameter.class));
			}
			long duration = System.currentTimeMillis() - begin;
			log.info("UpdateChannelParser process line " + msg + " (" + duration + "ms)");
		} catch (Exception e) {
			e.printStackTrace();
			log.error(msg + "_" + e.getMessage(), e);
		}
		
	}

	@Override
	public void parseLines(List<String> msgs) {
		// A null list is ignored, and lines are handled in list order.
		if(msgs != null){
			for(int i=0; i<msgs.size(); i++){
				String msg = msgs.get(i);
				this.parseLine(msg);
			}
		}
		
	}
	
}
