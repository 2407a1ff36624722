/*
 * Keeps the list of phone-pool channel ids under the single key phonepool_channelid, read from the
 * phone_pool file and refreshed every minute when run as a thread. Each line is a set of
 * tab-separated key=value pairs, and readFile takes its channlId value. reload re-reads only after
 * checking phone_pool.done's modification time and that phone_pool and phone_pool.tmp have equal
 * lengths. It then puts the new list into the shared map, which getPhonePoolChannelMap exposes
 * directly.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhonePoolChannelLoader extends Thread {

	private static Logger log = LoggerFactory.getLogger(PhonePoolChannelLoader.class);
	/**
	 * The key is a run of characters other than = and tab; the value runs to the next tab and may
	 * contain =, so a=b=c gives a -> b=c.
	 */
	private static String pairRegex = "([^=\t]+)=([^\t]*)";
	/**
	 * This class writes only the phonepool_channelid key, into this same map, so anyone holding
	 * the map sees each new list.
	 */
	private static Map<String,List<String>> phonePoolChannelMap = new ConcurrentHashMap<>();

	private static String file_path = ConfigUtil.getString("connect_file_path")+File.separator+"phone_pool_channel"+File.separator;
	private static String phonePoolFilePath = file_path + "phone_pool";
	private static String phonePoolTmpFilePath = file_path + "phone_pool.tmp";
	private static String phonePoolDoneFilePath = file_path +"phone_pool.done";
	/**
	 * Done-file time at the last load; it starts at 0, so the first done file seen triggers a
	 * load.
	 */
	private static long lastDoneModified = 0;

	private static PhonePoolChannelLoader instance = null;

	public static PhonePoolChannelLoader getInstance(){
		if(instance == null){
			instance = new PhonePoolChannelLoader();
		}
		return instance;
	}

	/**
	 * Replaces only that key's list, and only when phone_pool and phone_pool.tmp have equal
	 * length; until they do, the same done stamp is checked again on the next call.
	 */
	public void reload(){
		try {
			File done_file = new File(phonePoolDoneFilePath);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastDoneModified) {
					log.info("phone_pool_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastDoneModified));
					File file_tmp = new File(phonePoolTmpFilePath);
					File file = new File(phonePoolFilePath);
					if( file.length() == file_tmp.length() ){
						phonePoolChannelMap.put("phonepool_channelid", readFile());
						lastDoneModified = done_lastmodify;
					}
				}
			} else {
				// Without a done file, every call reads the file again; a missing file stores an
				// empty list.
				phonePoolChannelMap.put("phonepool_channelid", readFile());
				log.info("phone_pool_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 定期 reload 号码池通道
	 */
	@Override
	public void run() {
		// Reloads every 60 seconds without end, the first time a minute after start; interrupts
		// are printed and then ignored.
		while (true) {
			try {
				Thread.sleep(60000); //每分钟更新一次
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			reload();
			log.debug("PhonePoolChannlHandler is stop");
		}
	}

	/**
	 * 加载 号码池通道
	 * @return
	 */
	private static List<String> readFile() {
		LineNumberReader read = null;
		List<String> list = new ArrayList<>();
		try {
			log.info("read sp_file:" + phonePoolFilePath);
			File file = new File(phonePoolFilePath);
			if ( file.exists() ) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// Keys are matched case-sensitively: channlId=12\tname=x gives 12. A line
					// without channlId, a blank one included, adds null to the list.
					Map record = parseProperties(line);
					String channlId = (String)record.get("channlId");
					list.add(channlId);
				}
			}

			// Logs the whole list as JSON, not just its size.
			log.info("phonepool_channelid size:" + JSON.toJSONString(list));

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(read !=null){
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private static Properties parseProperties(String line){
		// Unlike MessageParser.parseProperties, keys keep their case; the pattern is compiled on
		// each call, and a repeated key keeps its last value.
		Matcher m = Pattern.compile(pairRegex).matcher(line);
		Properties result = new Properties();
		while(m.find()){
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key, value);
		}
		return result;
	}

	public Map<String, List<String>> getPhonePoolChannelMap() {
		return this.phonePoolChannelMap;
	}

}
