/*
 * Keeps an in-memory map from spId to the key/value fields of each line of sp_file, read from the
 * sp folder under connect_file_path. As a thread it sleeps a minute between checks. Each check
 * compares the modification time of sp_file.done with the last one loaded, and on a change builds
 * a fresh map that replaces the shared one, so getSpMap returns either the old or the new map
 * whole. While sp_file.done is missing, every check reloads.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * spfile_modify
 * 
 *
 */
public class SpConfigLoader extends Thread {

	private static final Logger log = LoggerFactory.getLogger(SpConfigLoader.class);

	/**
	 * Matches tab-separated key=value pairs: "spId=10\tsp_type=2" gives spId to 10 and sp_type to
	 * 2. A key cannot contain '=' or a tab, and a value cannot contain a tab.
	 */
	private static String linePattern = "([^=\t]+)=([^\t]*)";

	private static Map<String, Map<String, String>> spMap = new ConcurrentHashMap<>();
	
	private static String basePath = ConfigUtil.getProperty("connect_file_path") + File.separator + "sp" + File.separator;
	private static String spFilePath = basePath + "sp_file";
	private static String spDoneFilePath = basePath + "sp_file.done";
	private static String spTmpFilePath = basePath + "sp_file.tmp";
	/**
	 * Modification time of the sp_file.done last loaded; 0 means none yet, so the first check that
	 * finds a done file reloads.
	 */
	private static long lastModifyTime = 0;

	private static SpConfigLoader instance = null;

	/**
	 * Creates the instance on first call; it neither starts the thread nor loads the map.
	 */
	public static SpConfigLoader getInstance() {
		if (instance == null) {
			instance = new SpConfigLoader();
		}
		return instance;
	}

	// 如果sp_file有修改，则重新加载
	public void reloadIfModified() {
		try {
			File doneFile = new File(spDoneFilePath);
			if (doneFile.exists()) {
				long doneLastModify = doneFile.lastModified();
				if (doneLastModify > lastModifyTime) {
					log.info("sp_file_done new modify time " + new Date(doneLastModify) + ",lastmodify "
							+ new Date(lastModifyTime));
					File tmpFile = new File(spTmpFilePath);
					File file = new File(spFilePath);
				
					// The file is reloaded only when sp_file and sp_file.tmp have the same length.
					// The timestamp advances only then, so a skipped change is tried again on the
					// next call.
					if (file.length() == tmpFile.length()) {
						spMap = loadSpMap();
						lastModifyTime = doneLastModify;
					}
				}
			} else {
				spMap = loadSpMap();
				log.info("sp_file_done no exists");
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

	/**
	 * Builds a new map on each call and returns it even after an error, so a failed read yields
	 * the lines read so far, and a missing sp_file yields an empty map.
	 */
	private static Map<String, Map<String, String>> loadSpMap() {
		LineNumberReader read = null;
		Map<String, Map<String, String>> spMap = new ConcurrentHashMap<>();
		try {
			log.info("read sp_file:" + spFilePath);
			File file = new File(spFilePath);
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// A later line with the same spId replaces the earlier one. A line without
					// spId, e.g. a blank line, is skipped and the lines after it are still read.
					Map record = parseLine(line);
					String spId = (String) record.get("spId");
					String spType = (String) record.get("sp_type");
					// 处理存储的数据
					if (spId != null)
						spMap.put(spId, record);
				}
			}
			log.info("sp info size:" + spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (read != null)
					read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return spMap;
	}

	private static Properties parseLine(String line) {
		Matcher m = Pattern.compile(linePattern).matcher(line);
		Properties result = new Properties();
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key, value);
		}
		return result;
	}

	public Map<String, Map<String, String>> getSpMap() {
		return spMap;
	}

}
