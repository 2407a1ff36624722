/*
 * Keeps a whitelist of mdn values per spid, loaded from white_object in the white folder under
 * connect_file_path and stored under the key "white_object_" + spid. getInstance creates the
 * single instance, starts its thread and loads once. The thread then checks every minute whether
 * white_object.done is newer than the last load, and if so swaps in a freshly built map. Lookups
 * go through getSpWhiteList, and spid "0" is used as the default list.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 白名单重载
 * 
 * 白名单信息
 * 
 *
 */
public class WhiteListLoader extends Thread {

	private static final Logger log = LoggerFactory.getLogger(WhiteListLoader.class);
	private static String whitePrefix = "white_object_";
	// whiteKey,mdn
	private static Map<String, Map<String, String>> whiteMap = new ConcurrentHashMap<>();
	private static WhiteListLoader instance = null;

	private static String basePath = ConfigUtil.getProperty("connect_file_path") + File.separator + "white" + File.separator;
	private static String whiteFilePath = basePath + "white_object";
	private static String whiteDoneFilePath = basePath + "white_object.done";
	/**
	 * Modification time of the white_object.done last loaded; while the done file is missing,
	 * every check reloads.
	 */
	private static long lastModifyTime = 0;

	/**
	 * Synchronized so only one instance and one thread are created. The thread sleeps before its
	 * first check, so the first load runs in the caller's thread and the map is filled before the
	 * first return.
	 */
	public static synchronized WhiteListLoader getInstance() {
		if (instance == null) {
			instance = new WhiteListLoader();
			instance.start();
			instance.reloadIfModified();
		}
		return instance;
	}

	private WhiteListLoader() {

	}

	// 如果whitefile有修改，则重新加载
	public void reloadIfModified() {
		try {
			File doneFile = new File(whiteDoneFilePath);
			if (doneFile.exists()) {
				long doneLastModify = doneFile.lastModified();
				if (doneLastModify > lastModifyTime) {
					log.debug("white_object_done new modify time " + new Date(doneLastModify) + ",lastmodify "
							+ new Date(lastModifyTime));
					whiteMap = loadWhiteMap();
					lastModifyTime = doneLastModify;
				}
			} else {
				whiteMap = loadWhiteMap();
				log.debug("white_object_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			reloadIfModified();
		}

	}

	private static Map<String, Map<String, String>> loadWhiteMap() {
		LineNumberReader read = null;
		Map<String, Map<String, String>> whiteMap = new HashMap<>();
		try {
			log.debug("read white_object:" + whiteFilePath);
			File file = new File(whiteFilePath);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				// Counts every line read, skipped ones included, so the logged size can exceed the
				// number of entries.
				int total = 0;
				while ((line = read.readLine()) != null) {
					total ++;
					// Expects "spid,mdn", and fields after the second are ignored. A line without
					// an mdn, e.g. a blank line, is skipped and the lines after it are still read.
					String[] whiteArray = line.split(",");
					if (whiteArray.length < 2)
						continue;
					String spid = whiteArray[0];
					String mdn = whiteArray[1];
					String key = whitePrefix + spid;
					// For lines "7,138" and "7,139" the key white_object_7 ends up holding both
					// mdns, each mapped to itself; a repeated mdn collapses to one entry.
					if (whiteMap.containsKey(key)) {
						Map<String, String> mdnMap = whiteMap.get(key);
						mdnMap.put(mdn, mdn);
					} else {
						Map<String, String> mdnMap = new HashMap<>();
						mdnMap.put(mdn, mdn);
						whiteMap.put(key, mdnMap);
					}
				}
				log.debug("white object size:" + total);
			} else{
				log.debug("white_object_file not exist");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (read != null)
					read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return whiteMap;
	}

	public Map<String, Map<String, String>> getWhiteMap() {
		return whiteMap;
	}
	
	public Map<String, String> getDefaultWhiteMap(){
		return getSpWhiteList("0");
	}

	public Map<String, String> getSpWhiteList(String spid) {
		log.debug("企业" + spid + " 获取白名单信息");
		// An unknown spid gives a new empty map rather than null, so callers can test membership
		// directly.
		Map<String, String> resultMap = whiteMap.get(whitePrefix + spid);
		if (resultMap == null) {
			resultMap = new HashMap<String, String>();
		}
		return resultMap;
	}

}
