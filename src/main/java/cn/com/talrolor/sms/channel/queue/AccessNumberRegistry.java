/*
 * Loads access-number strings, one per non-empty line of accessNumber.data, into a static set the
 * first time getInstance is called, then hands that set to callers. getInstance is synchronized
 * and runs init only when no instance exists yet, so later calls reuse the filled set. Calling
 * init again on the instance adds the file's lines to the same shared set. If the file is found in
 * neither place, or reading fails, the set stays empty or partly filled and the error is only
 * printed.
 */
package cn.com.talrolor.sms.channel.queue;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取全部扩展码数据
 * 
 */
public class AccessNumberRegistry {
	private final static Logger log = LoggerFactory
			.getLogger(AccessNumberRegistry.class);
	/**
	 * Static and shared by every instance; getAccessNumbers returns this same reference, so
	 * callers see the live set.
	 */
	private static Set<String> accessNumbers = new HashSet<String>();
	private static AccessNumberRegistry instance = null;
	private static String accessNumberPath = ConfigUtil.getString("accessNumber_path");

	public static synchronized AccessNumberRegistry getInstance() {
		if (instance == null){
			instance = new AccessNumberRegistry();
			instance.init();
		}
		return instance;
	}

	public void init() {
		BufferedReader reader = null;
		try {
			// The file is looked up first in the directory named by accessNumber_path, then at the
			// classpath root when that is a directory (a packaged archive has none).
			File initFile = new File(accessNumberPath + File.separator
					+ "accessNumber.data");
			URL base = AccessNumberRegistry.class.getResource("/");
			if (!initFile.exists() && base != null) {
				String fileName = "accessNumber.data";
				String dir = base.getFile();
				log.info("accessNumber.data dir:" + dir);
				initFile = new File(dir, fileName);
			}
			if (initFile.exists()) {
				log.info("accessNumber.data path:" + initFile.getPath());
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(initFile)));
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Blank lines are skipped and other lines are stored untrimmed; a repeated
					// line adds nothing to the set.
					if (line != null && !"".equals(line)) {
						accessNumbers.add(line);
						log.debug("accNumlist add:" + line);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public Set<String> getAccessNumbers() {
		return accessNumbers;
	}
	
}
