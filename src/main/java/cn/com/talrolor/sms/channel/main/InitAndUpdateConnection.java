/*
 * Holds one WaitToSendQue per channel id in a static map, filled at start from the channel_connect
 * file and changed later through a queue of JSON request strings. init loads the configuration
 * loaders and starts their threads. It then parses every connect line into a ConnectionParameter
 * and starts one ChannelAddThread per parameter to create and register its queue.
 * addAndUpdateConnection and rmConnection only serialize a request and enqueue it through putQ.
 * run, on this thread, takes the requests one at a time and passes each to the parser built for
 * "updateChannel", while static lookups read the map from other threads.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.bo.Connection;
import cn.com.talrolor.sms.channel.bo.ConnectionParameter;
import cn.com.talrolor.sms.channel.queue.MessageQueueConsumer;
import cn.com.talrolor.sms.channel.queue.WaitToSendQue;
import cn.com.talrolor.sms.channel.util.ChannelInitHelper;
import cn.com.talrolor.sms.channel.util.ConfigUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class InitAndUpdateConnection extends Thread {
	private static final Logger log = LoggerFactory.getLogger(InitAndUpdateConnection.class);

	 private static String file_path = ConfigUtil.getConfig("connect_file_path") + File.separator + "channel";
     private static String channel_connect_file = file_path + "/channel_connect";
	/**
	 * Channel id to its queue; entries are put whole by ChannelAddThread and the add/update
	 * methods, and removed by rmConnectionOld.
	 */
	private static Map<String, WaitToSendQue> pa_que_map = new ConcurrentHashMap<String, WaitToSendQue>();

	/**
	 * Comma-separated channel ids used by init when the phone-pool loader lists none.
	 */
	private static String channelid_loopmdn = ConfigUtil.getConfig("channelid_loopmdn", "");
	
	/**
	 * Pending JSON requests; putQ adds them and run consumes them in arrival order.
	 */
	private static Queue<String> que = new LinkedBlockingQueue<>();

	public void run(){

		while(true){
			try {
	            // Waits on the queue's monitor only when it looks empty. putQ calls notify on the
	            // same monitor after each offer; the check is made while holding the monitor, so
	            // an offer made after it cannot notify before the wait starts.
	            synchronized (que) {
	                if (que.isEmpty()) {
	                    log.info("Que isEmpty: " + que.isEmpty());
	                    que.wait();
	                }
	            }
	            // poll returns null if another wakeup left nothing queued; the null check skips
	            // that case.
	            String parm = que.poll();
	            log.info("After get sendRequest, Que reserve size : "+ que.size());
	            if (parm != null) {
					MessageParser parser = ParserFactory.createParser("updateChannel");
					parser.parseLine(parm);
	            }

	        } catch (Exception e1) {
	            e1.printStackTrace();
	            log.info(e1.getMessage(), e1);
	        }
			try {
				// The 100 ms pause after every request limits processing to at most about ten
				// requests per second.
				Thread.sleep(100);
			} catch (InterruptedException e1) {

				e1.printStackTrace();
			}
		}
		
	}

	/**
	 * The whole body sits in one try, so an exception in an early step skips every later step,
	 * including channel creation. Each loader except WhiteListLoader loads once before its thread
	 * starts, so its data exists before the first periodic pass.
	 */
	public void init(){
		try {

			//1.加载sp配置文件
			SpConfigLoader spHandler = SpConfigLoader.getInstance();
			spHandler.reloadIfModified();
			spHandler.start();
			ChannelInitHelper.init();
			
			//加载白名单
			WhiteListLoader.getInstance();
			
			//通道号码每日下发量
			ChannelMdnLimitLoader limit = ChannelMdnLimitLoader.getInstance();
			limit.reload();
			limit.start();
			
			//加载号池通道配置
			PhonePoolChannelLoader phonePoolChannlHandler = PhonePoolChannelLoader.getInstance();
			phonePoolChannlHandler.reload();
			phonePoolChannlHandler.start();
			
			//加载通道关键词
			ChannelWordLoader word = ChannelWordLoader.getInstance();
			word.reload();
			word.start();
			
			//加载主叫号码限制
			CallMdnLimitLoader callmdnLimit = CallMdnLimitLoader.getInstance();
			callmdnLimit.reload();
			callmdnLimit.start();



		    new MessageQueueConsumer("updateChannel");

			
			//2.加载循环使用号池manager
			List<String> phonepool_channels = PhonePoolChannelLoader.getInstance().getPhonePoolChannelMap().get("phonepool_channelid");
			if(phonepool_channels == null || phonepool_channels.size()<=0) {
				phonepool_channels= Arrays.asList(channelid_loopmdn.split(","));
			}
			
			if(phonepool_channels != null && phonepool_channels.size() >0) {
				
				LoopMdnManager channelLoopMdnHandler = LoopMdnManager.getInstance();
				channelLoopMdnHandler.reload();
			    new MessageQueueConsumer("phonepool");
				
			}
		
			//3.创建通道连接
			List<ConnectionParameter> list = createParams();
			//创建指定数量的countDownLatch
			CountDownLatch countDownLatch = new CountDownLatch(list.size());
			for(int i=0;i<list.size();i++){
				ConnectionParameter param = list.get(i);
				//创建通道
				ChannelAddThread w = new ChannelAddThread(param,countDownLatch);
				w.start();
			}
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Creates and registers one channel's queue; countDown sits in finally, so the latch still
	 * drops when the WaitToSendQue constructor throws.
	 */
	public class ChannelAddThread extends Thread{
		private ConnectionParameter connectionParam;
		private CountDownLatch countDownLatch;
		
		public ChannelAddThread(ConnectionParameter param,CountDownLatch cdl){
			connectionParam = param;
			countDownLatch = cdl;
		}
		
		public void run(){
			try{
				String channelId = connectionParam.getChannelId();
				
				log.info("add channel:"+channelId);
				//新增
				WaitToSendQue waitToSendQue = new WaitToSendQue(connectionParam);
				// If two lines share a channel id, the queue stored last wins, and which one that
				// is depends on thread timing.
				pa_que_map.put(channelId,waitToSendQue);
				log.info("end add channel:"+channelId);
				
			}finally{
				if(countDownLatch!=null)
					countDownLatch.countDown();
			}
		}

	}

	/**
	 * A line that createParam cannot parse is printed and left out; the lines after it are still
	 * loaded.
	 */
	public List<ConnectionParameter> createParams(){
		List<ConnectionParameter> param_list = new ArrayList<ConnectionParameter>();
		try {
			List<String> list = readFile();
			for(int i=0;i<list.size();i++){
				String line = list.get(i);
				try {
					ConnectionParameter param = createParam(line);
					param_list.add(param);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return param_list;
	}

	private static int serverPort_default = 8082;

	/**
	 * Uses "%#%" as the separator when the line contains it and "," otherwise. Fields 0 to 14 are
	 * required; fewer throws ArrayIndexOutOfBoundsException, and createParams then drops the line.
	 * Fields 15 to 24 fall back to the defaults below. split drops trailing empty fields, so an
	 * empty last field is treated as absent.
	 */
	public ConnectionParameter createParam(String line){
		String splitStr = "%#%";
		if(line.contains("%#%")) {
			splitStr = "%#%";
		}else {
			splitStr = ",";
		}
		String[] ss = line.split(splitStr);
		String channelId = ss[0];
		String ip = ss[1];
		String port = ss[2];
		String login = ss[3];
		String password = ss[4];
		String accNumber = ss[5];
		String serviceType = ss[6];
		String corpId = ss[7];
		String feeType = ss[8];
		String fee = ss[9];
		String sendSpeed = ss[10];
		String sign = ss[11];
		String socketNum = ss[12];
		String version = ss[13];
		String protocol = ss[14];
		String serverPort = "";
		if(ss.length>15){
			serverPort = ss[15];
		}
		String cutSignFlag = "";
		if(ss.length>16){
			cutSignFlag = ss[16];
		}
		String is_only_expand = "0";
		if(ss.length>17){
			is_only_expand = ss[17];
		}
		String feeUserType = "";
		if(ss.length>18){
			feeUserType = ss[18];
		}
		String feeTerminalId = "";
		if(ss.length>19){
			feeTerminalId = ss[19];
		}
		
		//下行超速补发次数
		String overspeed_resend = "0";
		if(ss.length>20){
			overspeed_resend = ss[20];
		}
		
		//连接速度
		String connSpeed = "";
		if(ss.length>21){
			connSpeed = ss[21];
		}
		
		//默认脚注
		String src_note_id = "1";
		if(ss.length>22){
			src_note_id = ss[22];
		}
		
		//返回窗口扩展 0 不扩展  1 扩展
		String windowSizeFlag = "1";
		if(ss.length>23){
			windowSizeFlag = ss[23];
		}
		
		//通道窗口大小
		String windowSize = "5000";
		if(ss.length>24){
			// An empty field 24 followed by later fields survives split, so it is checked here to
			// keep the 5000 default.
			if(ss[24]!=null && !"".equals(ss[24])) {
				windowSize = ss[24];
			}
			
		}
		
		int server_port = serverPort_default;
		ConnectionParameter param = new ConnectionParameter();
		param.setChannelId(channelId);
		param.setAccessNumber(accNumber.trim());
		param.setIp(ip.trim());
		// Integer.valueOf throws NumberFormatException on a non-numeric port, feeUserType or
		// windowSize, and the line is then dropped by createParams.
		param.setPort(Integer.valueOf(port.trim()));
		param.setLogin(login);
		param.setPassword(password);
		param.setCorpId(corpId);
		param.setServiceType(serviceType);
		param.setFeeType(feeType);
		param.setFee(fee);
		param.setSendSpeed(sendSpeed);
		param.setSign(sign);
		param.setSocketNum(socketNum);
		param.setVersion(version);
		param.setCutSignFlag(cutSignFlag);
		
		param.setIs_only_expand(is_only_expand);
		param.setType(protocol);
		if(feeUserType != null && !"".equals(feeUserType)){
			param.setFeeUserType(Integer.valueOf(feeUserType));
		}
		if(feeTerminalId != null && !"".equals(feeTerminalId)){
			param.setFeeTerminalId(feeTerminalId);
		}
		if(overspeed_resend != null && !"".equals(overspeed_resend)){
			param.setOverspeed_resend(overspeed_resend);
		}
		if(connSpeed != null && !"".equals(connSpeed)){
			param.setConn_speed(connSpeed);
		}
		
		param.setSrc_note_id(src_note_id);
		param.setWindowSizeFlag(windowSizeFlag);
		param.setWindowSize(Integer.valueOf(windowSize));
		
		// The server port is set only for protocol "1". Each such line without a server port
		// takes the next port from 8082 on.
		if("1".equals(protocol)){
		    if(serverPort != null && !"".equals(serverPort)){
		         server_port = Integer.valueOf(serverPort);
		    }else{
		          server_port = serverPort_default;
		          serverPort_default++;
		    }
		    param.setServerPort(server_port);
		}
		return param;
	}

	/**
	 * Returns the lines of channel_connect read as UTF-8; a missing file yields an empty list.
	 * Only lines starting with "#" are skipped, so a blank line is kept, fails in createParam and
	 * is left out by createParams.
	 */
	public List<String> readFile(){
		BufferedReader read = null;
		List<String> list = new ArrayList<String>();
		try {
			log.debug("read channel_connect_file:"+channel_connect_file);
			File file = new File(channel_connect_file);
			int size = 0;
			if(file.exists()) {
				read = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while((line= read.readLine())!=null){
					if(line.startsWith("#"))
						continue;
					log.debug("load channel connect info:"+line);
					list.add(line);
					size++;
				}
			}
			log.debug("channel connect_file size:"+size);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Returns null for a null or unregistered id.
	 */
	public static WaitToSendQue getConnection(String channelId){
		if(channelId != null ){
			log.debug("get channelId="+channelId);
			WaitToSendQue waitToSendQue = pa_que_map.get(channelId);
			if(waitToSendQue != null){
				return waitToSendQue;
			}
		}
		return null;
	}
	
	/**
	 * Returns "" for a null or unregistered id.
	 */
	public static String getConnectionIP(String channelId){
		if(channelId != null ){
			log.debug("get channelId="+channelId);
			WaitToSendQue waitToSendQue = pa_que_map.get(channelId);
			if(waitToSendQue != null){
				return waitToSendQue.getConnectionParam().getIp();
			}
		}
		return "";
	}
	
	/**
	 * True only when the channel is registered, its connection exists and isBind reports true;
	 * every other case logs and returns false.
	 */
	public static boolean status(String paId){
		
		if(pa_que_map.containsKey(paId)) {
			WaitToSendQue waitToSendQue = pa_que_map.get(paId);
			Connection connection = waitToSendQue.getConnection();
			if(connection!=null) {
				boolean isBind = connection.isBind();
				log.info(paId+",cmppConnection bind status:"+isBind);
				return isBind;
			}else {
				log.info("Connection status, Connection is null:"+paId);
			}
		}else {
			log.info("removeWaitToSendQue, not find channel:"+paId);
		}
		return false;
	}
	
	public static String getConnPort(String paId){
		
		if(pa_que_map.containsKey(paId)) {
			WaitToSendQue waitToSendQue = pa_que_map.get(paId);
			String result =waitToSendQue.getConnPort();
			log.info("getConnPort channel:"+ paId +",result:"+result);
			return waitToSendQue.getConnPort();
		}else {
			log.info("getConnPort, not find channel:"+paId);
		}
		return "";
	}

	/**
	 * Only enqueues {"opType":"rm","channelId":id} for run; nothing leaves the map during this
	 * call.
	 */
	public static void rmConnection(String channelId){
		JSONObject paramStr = new JSONObject();
		paramStr.put("opType","rm");
		paramStr.put("channelId",channelId);

		putQ(paramStr.toJSONString());
		log.info("lpush:" + paramStr);
	}

	/**
	 * Closes the queue, then waits 500 ms before removing it; lookups during the pause still
	 * return the closing queue.
	 */
	public static void rmConnectionOld(String channelId){
		if(channelId != null ){
			log.info("rm channelId="+channelId);
			WaitToSendQue waitToSendQue = pa_que_map.get(channelId);
			if(waitToSendQue != null){
				log.info("rm channelId="+channelId+",que:"+waitToSendQue);
				waitToSendQue.close();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				pa_que_map.remove(channelId);
				log.info("rm channel :"+channelId+",waitToSendQue="+pa_que_map.get(channelId));
			}
		}

	}

	/**
	 * fastjson turns the parameter's properties into a JSON object, and opType carries the
	 * requested action for the parser.
	 */
	public static void addAndUpdateConnection(String type, ConnectionParameter param){
		JSONObject paramStr = (JSONObject) JSONObject.toJSON(param);
		paramStr.put("opType",type);

		putQ(paramStr.toJSONString());
		log.info("lpush:" + maskPassword(paramStr.toJSONString()));

	}

	/**
	 * Synchronized on the class, so producers offer one at a time. notify on que's monitor wakes
	 * run. The returned size is read after the offer and may already be lower if run has polled.
	 */
	public static synchronized int putQ(String paramStr){
		que.offer(paramStr);
		synchronized (que){
			que.notify();
		}
		log.info("lpush:" + maskPassword(paramStr)+",Aftet putQ size : "+que.size());
		return que.size();
	}

	//日志输出时隐藏密码
	private static String maskPassword(String json){
		try {
			JSONObject obj = JSON.parseObject(json);
			if(obj != null && obj.containsKey("password")) {
				obj.put("password","******");
				return obj.toJSONString();
			}
		} catch (Exception e) {
			//非JSON内容原样输出
		}
		return json;
	}

	/**
	 * "add" and "test" do the same thing: a new queue replaces any existing entry for the id, and
	 * the old queue is not closed here. Any other type updates the existing queue, or adds one
	 * when none exists.
	 */
	public static void addAndUpdateConnectionOld(String type, ConnectionParameter param){
		
		if("add".equals(type)){ //新增
		    String channelId = param.getChannelId();
		    MDC.put("channelId",channelId);
		    log.info("add channel:"+channelId);
			
		      //新增
		    WaitToSendQue waitToSendQue = new WaitToSendQue(param);
		    pa_que_map.put(channelId,waitToSendQue);
		    log.info("end add channel:"+channelId);
		}else if("test".equals(type)){ //新增
			String channelId = param.getChannelId();
			MDC.put("channelId",channelId);
			log.info("add channel:"+channelId);
				
			      //新增
			WaitToSendQue waitToSendQue = new WaitToSendQue(param);
			pa_que_map.put(channelId,waitToSendQue);
			log.info("end add channel:"+channelId);
		}else{  //修改
			String ip = param.getIp();
			
			String channelId = param.getChannelId();
			MDC.put("channelId",channelId);
			log.info("update channel:"+channelId);
			
			String login = param.getLogin();
			String password = param.getPassword();
			String sendSpeed = param.getSendSpeed();
			String protocol = param.getType();
			String version = param.getVersion();
			
			
			WaitToSendQue waitToSendQue = pa_que_map.get(channelId);
			if(waitToSendQue == null){ //如果没有找到 ，先新增
				log.info(channelId+" is null ,now new WaitToSendQue ");
				waitToSendQue = new WaitToSendQue(param);
				pa_que_map.put(channelId,waitToSendQue);
				
				log.info(channelId+",now new WaitToSendQue="+waitToSendQue);
			}else{
				ConnectionParameter old_param = waitToSendQue.getConnectionParam();
				// Identical parameters leave the running queue untouched.
				if(old_param.equals(param)) {
					log.info("param is same ");
					return;
				}
				//ip有变化，或者修改连接数

				String old_json = JSON.toJSONString(old_param);
				String json = JSON.toJSONString(param);
				log.info(channelId+",old channel json="+maskPassword(old_json)+"-----------new channel json="+maskPassword(json));
				
				String old_ip = old_param.getIp();
				int old_port = old_param.getPort();
				int old_server_port = old_param.getServerPort();
				int server_port = param.getServerPort();
				String old_login = old_param.getLogin();
				String old_password = old_param.getPassword();
				String old_version= old_param.getVersion();
				

				// Changes to ip, port, login or password force a reconnect for every protocol;
				// server port counts only for protocol "1" and version only for "2". Example:
				// protocol "2" with only the version changed closes the queue and replaces it.
				if(!ip.equals(old_ip) || param.getPort() != old_port || !login.equals(old_login) || !password.equals(old_password)
					||	("1".equals(protocol) && !(old_server_port == server_port))
								|| ("2".equals(protocol) && !(old_version.equals(version)))) {
					log.info("ip2 change close channel=" + channelId);
	        		waitToSendQue.close();
	        		
	    	    	try {
	    				// The old queue is closed and 500 ms pass before the new one is put, so
	    				// lookups in between get the closed queue.
	    				Thread.sleep(500);
	    			} catch (InterruptedException e) {

	    				e.printStackTrace();
	    			}
					
					
					WaitToSendQue new_waitToSendQue = new WaitToSendQue(param);
					pa_que_map.put(channelId,new_waitToSendQue);
					
				}else {
					waitToSendQue.setConnectionParam(param);
					if(sendSpeed != null && !"".equals(sendSpeed)){
						waitToSendQue.setSpeed(Long.valueOf(sendSpeed));
					}
		    		// A missing or empty socket count counts as 1; oldConnectNum is only logged,
		    		// and addOrDeductConnectNum receives the new count.
		    		String connectNum = param.getSocketNum();
		    		int newConnectNum = 1;
		    		int oldConnectNum = 1;
		    		String old_connectNum = old_param.getSocketNum();
		    		if(old_connectNum!=null && !"".equals(old_connectNum)){
		    			oldConnectNum = Integer.valueOf(old_connectNum);
		    		}
		    		if(connectNum!=null && !"".equals(connectNum)){
		    			newConnectNum = Integer.valueOf(connectNum);
		    		}
		    		
		    		log.info("channel="+ channelId + ",newConnectNum="+newConnectNum +",oldConnectNum="+oldConnectNum);
		    		
		    		//调整連接數
		    		waitToSendQue.addOrDeductConnectNum(newConnectNum);
				}
				
				

			}
		}
	}

	/**
	 * Makes the same reconnect decision as the "update" branch of addAndUpdateConnectionOld. It
	 * has no pause after close, and in-place updates change only the parameters and speed, never
	 * the connection count.
	 */
	public static void updateConnection(ConnectionParameter param ){
		
		String ip = param.getIp();
		String channelId = param.getChannelId();
		MDC.put("channelId",channelId);
		String login = param.getLogin();
		String password = param.getPassword();
		String sendSpeed = param.getSendSpeed();
		String protocol = param.getType();
		String version = param.getVersion();

		log.info("update2 channel:"+ channelId);
		WaitToSendQue waitToSendQue = pa_que_map.get(channelId);

		if(waitToSendQue == null){ //如果没有找到 ，先新增
			waitToSendQue = new WaitToSendQue(param);
			pa_que_map.put(channelId,waitToSendQue);
		}else{
			ConnectionParameter old_param = waitToSendQue.getConnectionParam();
			if(old_param.equals(param)) {
				log.info("param is same ");
				return;
			}
			String old_json = JSON.toJSONString(old_param);
			String json = JSON.toJSONString(param);
			log.info("2old channel json="+maskPassword(old_json)+",new channel json="+maskPassword(json));
			
			String old_ip = old_param.getIp();
			int old_port = old_param.getPort();
			
			int old_server_port = old_param.getServerPort();
			int server_port = param.getServerPort();
			
			String old_login = old_param.getLogin();
			String old_password = old_param.getPassword();
			String old_version= old_param.getVersion();
			
			if(!ip.equals(old_ip) || param.getPort() != old_port || !login.equals(old_login) || !password.equals(old_password)
					||	("1".equals(protocol) && !(old_server_port == server_port))
					|| ("2".equals(protocol) && !(old_version.equals(version)))
					) {
				log.info("ip3 change close channel=" + channelId);
				
        		waitToSendQue.close();
				
				WaitToSendQue new_waitToSendQue = new WaitToSendQue(param);
				pa_que_map.put(channelId,new_waitToSendQue);
				
			}else {
				waitToSendQue.setConnectionParam(param);
				if(sendSpeed != null && !"".equals(sendSpeed)){
					waitToSendQue.setSpeed(Long.valueOf(sendSpeed));
				}
			}
			
        	
 
		}
	}

}
