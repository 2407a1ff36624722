/*
 * Starts the program by calling JedisUtil.getJedis, then init and start on a new
 * InitAndUpdateConnection, then starting a CommandListener, in that order.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.JedisUtil;

public class ConnectionBootstrap {
	public static void start(String[] args){
		JedisUtil.getJedis();
		InitAndUpdateConnection init = new InitAndUpdateConnection();
		init.init();
		init.start();
		new CommandListener().start();
	}

	public static void main(String[] args){
		start(args);
	}
}
