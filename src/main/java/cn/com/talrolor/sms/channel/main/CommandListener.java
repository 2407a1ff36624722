package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//监听通道队列
public class CommandListener extends Thread {

	private static final Logger log = LoggerFactory.getLogger(CommandListener.class);

	@Override
	public void run() {
		while (true) {
			List<String> list = null;
			try {
				// Timeout 0 blocks until a command arrives. On an exception the list stays null
				// and the loop simply polls again.
				list = JedisUtil.brpop("channel_cmd", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (list != null && list.size() > 0) {
				log.info("After get sendRequest, Que reserve size : " + list.size());
				for (int i = 0; i < list.size(); i++) {
					String msg = list.get(i);
					log.info(msg);
					// BRPOP replies with the queue name followed by the popped value, so the name
					// entry is skipped.
					if ("channel_cmd".equals(msg)) {
						continue;
					}
					if (msg == null)
						continue;
					// {"type":"rm","channelId":...} removes a channel; any other type comes with
					// the channel's settings in "param". A command that cannot be read is printed
					// and dropped, and the loop goes on with the next one.
					try {
						JSONObject json = JSONObject.parseObject(msg);
						String type = json.getString("type");
						if ("rm".equals(type)) {
							InitAndUpdateConnection.rmConnection(json.getString("channelId"));
						} else {
							InitAndUpdateConnection.addAndUpdateConnection(type, json.getObject("param", ConnectionParameter.class));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
