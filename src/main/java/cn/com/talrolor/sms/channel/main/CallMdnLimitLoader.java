/*
 * Keeps a per-channel list of numbers from a comma-separated file in a static map that callers
 * read through getCallmdnLimitMap. reload compares the modification time of limit.done with the
 * last accepted stamp. When it is newer, reload rebuilds the map, but only if limit and limit.tmp
 * have equal lengths. A rebuild replaces the map reference as a whole and never edits the old map
 * in place. run calls reload once a minute, and init calls reload once before starting the thread.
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

/**
 * Loads the call numbers per channel from the limit file and reloads them
 * every minute when limit.done has changed.
 */
public class CallMdnLimitLoader extends Thread{
    private static final Logger log = LoggerFactory.getLogger(CallMdnLimitLoader.class);
    /**
     * Replaced, never mutated, on each successful reload; a caller keeps whichever map it fetched,
     * unaffected by later reloads.
     */
    private static Map<String, List<String>> callmdnLimitMap = new ConcurrentHashMap<String, List<String>>();

    private static String file_path =ConfigUtil.getConfig("connect_file_path") + File.separator + "channel_callmdn_limit"+File.separator;
    private static String limitFilePath = file_path + "limit";
    private static String limitDoneFilePath = file_path + "limit.done";
    private static String limitTmpFilePath = file_path + "limit.tmp";
    /**
     * Modification time of limit.done at the last accepted reload; starting at 0 makes any
     * existing done file trigger the first load.
     */
    private static long lastDoneModified = 0;
    private static CallMdnLimitLoader instance = null;
    
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CallMdnLimitLoader getInstance() {
		if (instance == null) {
			instance = new CallMdnLimitLoader();
		}
		return instance;
	}
	

    public void reload() {
    	
    	try {
    		//检测limit.done
    		File done_file = new File(limitDoneFilePath);
    		if(done_file.exists()) {
    			long done_lastmodify = done_file.lastModified();
    			if(done_lastmodify > lastDoneModified) {
    				log.info("callmdn_file_done new modify time " + new Date(done_lastmodify)+",lastmodify "+new Date(lastDoneModified));
    				//重新加载
    				File file_tmp = new File(limitTmpFilePath);
    				File file = new File(limitFilePath);
    				
    				// File.length() is 0 for a missing file. With both limit and limit.tmp absent
    				// the lengths match, and the map becomes empty.
    				// The stamp advances only with a reload, so a change skipped because the
    				// lengths differed is tried again on the next call.
    				if(file.length() == file_tmp.length()) {
    				    callmdnLimitMap = loadLimitFile(); 
    				    lastDoneModified = done_lastmodify;
    				}
    			}
    		}else {
    			// With limit.done absent the map is rebuilt on every call, so every minute, and
    			// lastDoneModified is left unchanged.
    			callmdnLimitMap = loadLimitFile(); 
	    		log.info("callmdn_file_done no exists");
    		}
    		
    		
    	}catch (Exception e) {
			// An exception leaves both the map and the stamp as they were.
			e.printStackTrace();
		}
    }

    public  void run() {
		while(true) {
	    	try {
	    		// The sleep comes before reload, so this thread's first reload happens a minute
	    		// after start; an interrupt is only printed and the loop goes on.
	    		Thread.sleep(60000);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	reload();
		}
    }


    /**
     * Builds a fresh map: each line splits at its first comma, so "7,1380000,x" gives channel "7"
     * the entry "1380000,x". Duplicates stay as repeats. A missing file yields an empty map, and a
     * read error returns the entries read so far.
     */
    private static Map<String, List<String>> loadLimitFile() {
    	LineNumberReader read = null;
    	Map<String, List<String>> spMap = new ConcurrentHashMap<String, List<String>>();
        try {
        	log.info("read callmdn_file:"+limitFilePath);
        	File file = new File(limitFilePath);
        	if(file.exists()) {
        		read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            	String line = null;
                while((line= read.readLine())!=null){ 
                    String[] ss = line.split(",",2);
                    // split always returns at least one element, so an empty line is kept and
                    // gives key "" an empty list.
                    if(ss==null || ss.length<1 )
	                    continue;
                    String channelId = ss[0];
                    List<String> record = spMap.get(channelId);
                    if(record == null ) {
                    	record = new ArrayList<String>();
                        spMap.put(channelId, record);
                    }
                    // A line with no comma, such as "7", still registers channel 7 with an empty
                    // list.
                    if(ss.length >=2) {
                        String callmdn = ss[1];
                    	record.add(callmdn);
                    }
                    
                }
        	}
        	log.info("callmdn size:"+spMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(read!=null)
					read.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return spMap;
    }

   
    /**
     * Returns the live map held at this moment, not a copy.
     */
    public Map<String, List<String>> getCallmdnLimitMap() {
    	return callmdnLimitMap;
	}
    
}
