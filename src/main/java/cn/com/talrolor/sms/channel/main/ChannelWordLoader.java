/*
 * Keeps a map from channel id to a list of words read from a word file, and refreshes it every
 * minute when run as a thread. reload checks word.done's modification time and that word and
 * word.tmp have equal lengths before calling loadWordFile. loadWordFile builds a new map that
 * replaces the static field, and getWordMap returns whichever map was last installed.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelWordLoader extends Thread {

	private static final Logger log = LoggerFactory.getLogger(ChannelWordLoader.class);

	private static Map<String,List<String>> wordMap = new ConcurrentHashMap<>();

	private static String file_path = ConfigUtil.getString("connect_file_path")+File.separator+"channel_word"+File.separator;
	private static String wordFilePath = file_path + "word";
	private static String wordDoneFilePath = file_path + "word.done";
	private static String wordTmpFilePath = file_path + "word.tmp";
	/**
	 * Done-file time at the last load; it starts at 0, so any existing done file triggers the
	 * first load.
	 */
	private static long lastDoneModified = 0;
	private static ChannelWordLoader instance = null;

	public static ChannelWordLoader getInstance() {
		if (instance == null) {
			instance = new ChannelWordLoader();
		}
		return instance;
	}

	/**
	 * Replaces the map only when word and word.tmp have equal length. The stamp advances only
	 * then, so a skipped change is tried again on the next call.
	 */
	public void reload() {
		try {
			File done_file = new File(wordDoneFilePath);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastDoneModified) {
					log.info("word_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastDoneModified));
					File file_tmp = new File(wordTmpFilePath);
					File file = new File(wordFilePath);
					if (file.length() == file_tmp.length()) {
						wordMap = loadWordFile();
						lastDoneModified = done_lastmodify;
					}
				}
			} else {
				// Without a done file, every call re-reads word, and a missing word file leaves an
				// empty map.
				wordMap = loadWordFile();
				log.info("word_file_done no exists");
			}
		} catch (Exception e) {
			log.error("read word_file error", e);
		}
	}

	/**
	 * 定期 reload 通道特殊字符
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
		}
	}

	/**
	 * 加载 带特殊字符通道
	 * @return
	 */
	private static Map<String,List<String>> loadWordFile() {
		LineNumberReader read = null;
		Map<String,List<String>> spMap = new ConcurrentHashMap<>();
		try {
			log.info("read word_file:" + wordFilePath);
			File file = new File(wordFilePath);
			if ( file.exists() ) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// Splits at the first comma only, so a word may itself contain commas: c1,a,b
					// adds a,b to c1's list. c1, adds an empty word, and a line with no comma
					// registers c1 with an empty list.
					String[] ss = line.split(",", 2);
					if (ss != null && ss.length >= 1) {
						String channelId = ss[0];
						// Lines for the same channel accumulate in file order, duplicates
						// included.
						List<String> record = spMap.get(channelId);
						if (record == null) {
							record = new ArrayList<String>();
							spMap.put(channelId, record);
						}
						if (ss.length >= 2) {
							String word = ss[1];
							record.add(word);
						}
					}
				}
			}

			log.info("word size:"+spMap.size());

		} catch (Exception e) {
			log.error("read word_file error", e);
		} finally{
			try {
				if(read !=null){
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A read error leaves the lines read so far in the returned map.
		return spMap;
	}

	
	public Map<String, List<String>> getWordMap() {
		return this.wordMap;
	}

}
