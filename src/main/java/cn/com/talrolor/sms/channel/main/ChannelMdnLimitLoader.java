/*
 * Keeps a map from channel id to that channel's limit fields, read from a comma-separated limit
 * file and refreshed once a minute when run as a thread. reload decides whether to re-read by
 * comparing limit.done's modification time with the last one applied, and the lengths of limit and
 * limit.tmp. loadLimitFile builds a fresh map and reload swaps the static field to it, so
 * getChannelLimitMap returns whichever map was last installed.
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

public class ChannelMdnLimitLoader extends Thread {

	private static final Logger log = LoggerFactory.getLogger(ChannelMdnLimitLoader.class);

	/**
	 * Each inner map holds only the field names present on the line, such as oneday, threeday or
	 * ntimes, as unparsed strings.
	 */
	private static Map<String,Map<String,String>> channelLimitMap = new ConcurrentHashMap<>();

	private static String file_path = ConfigUtil.getString("connect_file_path")+File.separator+"channel_mdn_limit"+File.separator;
	private static String limitFilePath = file_path + "limit";
	private static String limitDoneFilePath = file_path + "limit.done";
	private static String limitTmpFilePath = file_path + "limit.tmp";
	/**
	 * Modification time of limit.done at the last load that ran; it starts at 0, so the first done
	 * file seen counts as newer.
	 */
	private static long lastDoneModified = 0;
	private static ChannelMdnLimitLoader instance = null;

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static ChannelMdnLimitLoader getInstance() {
		if (instance == null) {
			instance = new ChannelMdnLimitLoader();
		}
		return instance;
	}

	public void reload() {
		try {
			File done_file = new File(limitDoneFilePath);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				// Re-reads only when limit.done is newer than the last stamp and limit matches
				// limit.tmp in length; the stamp moves only on a load, so a length mismatch is
				// checked again on the next call.
				if (done_lastmodify > lastDoneModified) {
					log.info("sp_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastDoneModified));
					File file_tmp = new File(limitTmpFilePath);
					File file = new File(limitFilePath);
					if (file.length() == file_tmp.length()) {
						channelLimitMap = loadLimitFile();
						lastDoneModified = done_lastmodify;
					}
				}
			} else {
				// Without a done file, every call re-reads limit; if limit is also missing, the
				// map becomes empty.
				channelLimitMap = loadLimitFile();
				log.info("sp_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 定期 reload 通道mdn频次控制
	 */
	@Override
	public void run() {
		// The first reload comes a minute after start, so the map stays empty until then unless
		// reload is called directly; an interrupt is printed and the loop carries on.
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
	 * 加载 通道mdn频次控制
	 * @return
	 */
	private static Map<String,Map<String,String>> loadLimitFile() {
		LineNumberReader read = null;
		Map<String,Map<String,String>> spMap = new ConcurrentHashMap<>();
		try {
			log.info("read limit_file:" + limitFilePath);
			File file = new File(limitFilePath);
			if ( file.exists() ) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					// Fields are channelId,oneday,threeday,nday,ntimes,begin,end,limitname, all
					// optional after the first: c1,5,10 gives c1 -> {oneday=5, threeday=10}. Empty
					// middle fields are stored as empty strings, split drops trailing ones, and a
					// blank line yields an empty channel id with an empty record.
					String[] ss = line.split(",");
					Map<String,String> record = new HashMap<String,String>();
					if(ss != null && ss.length >= 1) {
						String channelId = ss[0];
						if (ss.length >= 2) {
							String oneday = ss[1];
							record.put("oneday", oneday);
						}
						if (ss.length >= 3) {
							String threeday = ss[2];
							record.put("threeday", threeday);
						}
						if (ss.length >= 4) {
							String nday = ss[3];
							record.put("nday", nday);
						}
						if (ss.length >= 5) {
							String ntimes = ss[4];
							record.put("ntimes", ntimes);
						}
						if (ss.length >= 6) {
							String begin = ss[5];
							record.put("begin", begin);
						}
						if (ss.length >= 7) {
							String end = ss[6];
							record.put("end", end);
						}
						if (ss.length >= 8) {
							String limitname = ss[7];
							record.put("limitname", limitname);
						}
						// A later line for the same channel replaces the earlier record.
						spMap.put(channelId, record);
						log.info(channelId + ":"+record);
					}
				}
			}

			log.info("limit size:"+spMap.size());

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
		// On a read error the lines read so far are returned, and reload installs that partial
		// map.
		return spMap;
	}

	public Map<String, Map<String, String>> getChannelLimitMap() {
		return this.channelLimitMap;
	}

}
