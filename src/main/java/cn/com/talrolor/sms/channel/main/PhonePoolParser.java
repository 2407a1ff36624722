/*
 * Handles phonepool topic messages: each one is parsed as a JSON object and passed to
 * LoopMdnManager.applyMessage. An error in one message is logged, and parseLines goes on to the
 * next.
 */
package cn.com.talrolor.sms.channel.main;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhonePoolParser extends MessageParser {

	private static Logger log = LoggerFactory.getLogger(PhonePoolParser.class);
	/**
	 * Taken once at class load; getInstance also reads the stored rotation index at that point.
	 */
	private static LoopMdnManager channelLoopMdnHandler = LoopMdnManager.getInstance();

	public PhonePoolParser() {
		super();
	}

	@Override
	public void parseLine(String msg) {
		try {

			long begin = System.currentTimeMillis();
			//解析 msg
			JSONObject obj = JSONObject.parseObject(msg);

			applyMessage(obj);

			long duration = System.currentTimeMillis() - begin;

			log.info("LoopMdnParser process line " + msg + " (" + duration + "ms)");

		} catch (Exception e) {
			e.printStackTrace();
			log.error(msg+"_"+e.getMessage(), e);
		}
	}

	@Override
	public void parseLines(List<String> msgs) {
		if(msgs != null){
			for(int i=0;i<msgs.size();i++){
				String msg = msgs.get(i);
				parseLine(msg);
			}
		}
	}

	private void applyMessage(JSONObject obj){
		channelLoopMdnHandler.applyMessage(obj);
	}

}
