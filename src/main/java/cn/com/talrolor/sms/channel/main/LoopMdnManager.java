/*
 * Keeps a rotating pool of phone numbers loaded from the mdn file and hands them out one at a
 * time, under per-number daily and hourly counters kept through JedisUtil. nextMdn calls
 * tryAcquireMdn repeatedly, and each try takes the next slot from nextIndex, which wraps round the
 * list and stores its position as loopmdn_index. The try then adds the message length to the
 * number's counters and undoes the daily count on refusal. The list is shared static state: reload
 * replaces it wholesale from the file, while applyMessage, recordFailure and removeMdn add, drop
 * or edit entries in place, so those in-place changes last only until a reload installs a new
 * list.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.bo.LoopMdn;
import cn.com.talrolor.sms.channel.util.JedisUtil;
import cn.com.talrolor.sms.channel.util.ConfigUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoopMdnManager {

	private static final Logger log = LoggerFactory.getLogger(LoopMdnManager.class);

	/**
	 * Picks, reports and pool messages read and change it from several threads, hence a
	 * copy-on-write list.
	 */
	private static List<LoopMdn> loopMdnList = new CopyOnWriteArrayList<LoopMdn>();

	/**
	 * Only mdn is read for data; reload compares mdn.tmp with it by length and uses mdn.done only
	 * for its modification time.
	 */
	private static String file_path = ConfigUtil.getString("connect_file_path")+File.separator+"loop_mdn"+File.separator;
	private static String mdnFilePath = file_path + "mdn";
	private static String mdnDoneFilePath = file_path + "mdn.done";
	private static String mdnTmpFilePath = file_path + "mdn.tmp";
	private static long lastDoneModified = 0;

	private static LoopMdnManager instance = null;
	/**
	 * Next slot to hand out; it can exceed the list size, either after a shrink or from a stored
	 * value, and nextIndex then wraps it to 0.
	 */
	private static AtomicInteger currentIndex = new AtomicInteger(0);

	/**
	 * Eight-digit year-month-day stamp that names each day's counter key, so daily counts start
	 * over with each calendar day.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Cap on the hourly counter per number and otype, read once at class load, with 200 as the
	 * fallback passed to ConfigUtil.
	 */
	private static int hourLimit = ConfigUtil.getInt("loopmdn_hour_limit",200);

	/**
	 * Creates the instance lazily under the class lock; a non-numeric stored loopmdn_index makes
	 * Integer.valueOf throw out of this method.
	 */
	public static synchronized LoopMdnManager getInstance(){
		if(instance == null){
			instance = new LoopMdnManager();
		}

		// Every call reads "loopmdn_index" again and replaces currentIndex, so rotation picks up
		// where the last stored pick stopped, even after a restart. It holds the same class lock
		// as nextIndex, so it never reads a stale index while a pick is under way.
		String loopmdn_index = JedisUtil.get("loopmdn_index");
		if(loopmdn_index != null && !("".equals(loopmdn_index))) {
			currentIndex =  new AtomicInteger(Integer.valueOf(loopmdn_index));
		}

		return instance;
	}

	/**
	 * Runs only when mdn.done is newer than the last stamp seen. The list is replaced only if mdn
	 * and mdn.tmp have equal length. The stamp moves on only then, so while they differ the same
	 * done file is checked again on the next call. With no done file, every call re-reads mdn.
	 */
	public void reload(){
		try {
			File done_file = new File(mdnDoneFilePath);
			if (done_file.exists()) {
				long done_lastmodify = done_file.lastModified();
				if (done_lastmodify > lastDoneModified) {
					log.info("loopmdn_file_done new modify time " + new Date(done_lastmodify) + ",lastmodify " + new Date(lastDoneModified));
					File file_tmp = new File(mdnTmpFilePath);
					File file = new File(mdnFilePath);
					if( file.length() == file_tmp.length() ){
						loopMdnList = readFile();
						lastDoneModified = done_lastmodify;
					}
				}
			} else {
				loopMdnList = readFile();
				log.info("loopmdn_file_done no exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载mdn号码
	 * @return
	 */
	private static List<LoopMdn> readFile() {
		LineNumberReader read = null;
		List<LoopMdn> list = new LinkedList<LoopMdn>();
		try {
			log.info("read loopmdn_file:" + mdnFilePath);
			File file = new File(mdnFilePath);
			if ( file.exists() ) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					String[] ss = line.split(",");
					// A line needs at least mdn,gid,city; a fourth field sets otype and later
					// fields are ignored. Shorter lines, blank ones included, are skipped, and
					// duplicate numbers are all kept.
					if(ss != null && ss.length >= 3) {
						LoopMdn loopmdn = new LoopMdn();
						loopmdn.setMdn(ss[0]);
						loopmdn.setGid(ss[1]);
						loopmdn.setCity(ss[2]);
						if(ss.length >=4 ) {
							loopmdn.setOtype(ss[3]);
						}
						log.info("******load loopmdn:" + ss[0]);
						list.add(loopmdn);
					}
				}
			}

			log.info("loopmdn size:"+list.size());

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
		// Copied into a copy-on-write list so the field keeps the type its concurrent users rely
		// on; after a read error the lines read so far are still returned.
		return new CopyOnWriteArrayList<LoopMdn>(list);
	}

	/**
	 * 取下一个号码
	 *
	 * @return mdn 为null时，没号码可用
	 */
	public String nextMdn(int len, String otype) {
		// Makes at most as many tries as the list has entries, and at least one: with 3 entries,
		// up to 3 tries, each on the next slot, which is one pass round the pool. With an empty
		// list the single try fails and null is returned.
		String mdn = null;
		mdn = tryAcquireMdn(len, otype);
		int maxloopNum = loopMdnList.size();
		int i = 1;
		while (mdn == null && i < maxloopNum) {
			mdn = tryAcquireMdn(len, otype);
			i++;
			log.info("******no phone,again get: " + i);
		}
		return mdn;
	}

	private String tryAcquireMdn(int len, String otype) {
		long begin = System.currentTimeMillis();

		// Daily cap per number, read from loopmdn_limit_num on every try; it is 100 when that key
		// is missing.
		String limitNum = JedisUtil.get("loopmdn_limit_num") == null ? "100" : JedisUtil.get("loopmdn_limit_num");

		try {
			int index = nextIndex();
			LoopMdn loopmdn = loopMdnList.get(index);
			String mdn = loopmdn.getMdn();
			String otype_limit = loopmdn.getOtype();
			// "".endsWith is true only for an empty string, so a null or empty otype on the entry
			// becomes 0, which accepts any requested otype.
			if (otype_limit == null || "".endsWith(otype_limit)) {
				otype_limit = "0";
			}
			String day = sdf.format(new Date());
			// Both counters grow by len before the check: a number at 99 today asked for len 2
			// reaches 101, which exceeds the default cap of 100.
			long num = JedisUtil.incrBy("loopmdn_" + otype + "_" + day + "_" + mdn, len);
			long hourNum = JedisUtil.incrBy("loopmdn_" + otype + "_hour_" + mdn, len);
			// The one-hour expiry is set when this pick created the hourly counter.
			if (hourNum == len) {
				JedisUtil.expire("loopmdn_" + otype + "_hour_" + mdn, 60 * 60);
			}
			// A refusal undoes only the daily counter, and the hourly one keeps the added len
			// until its key expires. An entry with otype 1 is refused when otype 2 is requested.
			if (num > Integer.valueOf(limitNum) || hourNum > hourLimit || (!"0".equals(otype_limit) && !(otype_limit.equals(otype)))) {
				num = JedisUtil.incrBy("loopmdn_" + otype + "_" + day + "_" + mdn, -len);
				long d = System.currentTimeMillis() - begin;
				log.info(otype + "******loopmdn_sendNum_" + mdn +":" + num + " max:" + limitNum + " d:" + d);
				return null;
			}else {
				long d = System.currentTimeMillis()-begin;
				log.info(otype + "******loopmdn_sendNum_"+mdn+":"+num+" max:"+limitNum+" index:" + index + " d:" + d);
				return mdn;
			}
		} catch (IndexOutOfBoundsException e) {
			log.error("loopmdn_"+e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Synchronized on the class, as getInstance is, so concurrent callers get distinct slots. With
	 * size 3 and counter 3, it returns 0 and sets both the counter and the stored index to 1.
	 */
	private static synchronized int nextIndex() {
		long begin = System.currentTimeMillis();
		int loopmdnsize = loopMdnList.size();
		int index = currentIndex.getAndIncrement();
		log.info("******loopmdnsize:"+loopmdnsize+" index:"+index);
		// Wrapping happens only once the counter reaches the size, which also covers a stored
		// index larger than a list that has since shrunk.
		if (index >= loopmdnsize) {
			index = 0;
			currentIndex.set(index + 1);
		}
		JedisUtil.set("loopmdn_index",""+(index + 1));
		long d = System.currentTimeMillis()-begin;
		log.info("******loopmdnsize:"+loopmdnsize+" index:"+index+" d:"+d);
		return index;
	}

	/**
	 * 记录号码失败次数，超过限制，则加入黑名单
	 */
	public void recordFailure(String mdn) {
		// Failure count per number under loopmdn_black_<mdn>; no expiry is set on it here, and
		// only resetFailure sets it back.
		long num = JedisUtil.incrBy("loopmdn_black_"+mdn, 1);

		// Threshold from loopmdn_error_num, 10 when missing; the number is dropped once the count
		// reaches it, so on the tenth failure with the default.
		String errnum = JedisUtil.get("loopmdn_error_num") == null ? "10" : JedisUtil.get("loopmdn_error_num");

		log.info("******loopmdn_failnum_"+mdn+":"+num+" max:"+errnum);
		if(num>=Integer.valueOf(errnum)){
			List<LoopMdn> removedList = new ArrayList<>();
			loopMdnList.forEach( loopmdn -> {
				String oldMdn = loopmdn.getMdn();
				if (oldMdn != null && !"".equals(oldMdn) && oldMdn.equals(mdn)) {
					removedList.add(loopmdn);
					// One push per matching entry, so a number listed twice is pushed twice.
					// Failures after the threshold find nothing left to remove unless the number
					// was added back.
					JedisUtil.lpush("loop_black_mdn", mdn);
					log.info("lpush loop_black_mdn :" + mdn);
				}
			});
			if(removedList != null && removedList.size() >0) {
				loopMdnList.removeAll(removedList);
			}
		}
	}

	/**
	 * 重置号码失败次数
	 */
	public void resetFailure(String mdn) {
			// Writes 0 instead of deleting the key, so the next failure counts as 1.
			JedisUtil.set("loopmdn_black_"+mdn, "0");
			log.info("******reset loopmdn_failnum_"+mdn+":"+0);
	}

	/**
	 * 根据mdn号码来删除号码
	 * @param mdn
	 */
	public void removeMdn(String mdn) {
		// Collects first and removes afterwards, so every entry with that number goes, not just
		// the first; a null or empty mdn matches nothing.
		List<LoopMdn> removedList = new ArrayList<>();
		loopMdnList.forEach( loopmdn -> {
			String oldMdn = loopmdn.getMdn();
			if (oldMdn != null && !"".equals(oldMdn) && oldMdn.equals(mdn)) {
				removedList.add(loopmdn);
			}
		});
		if (removedList != null && removedList.size() > 0) {
			loopMdnList.removeAll(removedList);
			log.info("loopmdn remove:" +mdn + " loopmdnList的大小：" + loopMdnList.size());
		}
	}

	/**
	 * 根据mdn号码来修改otype
	 * @param otype
	 */
	public void updateOtype(String mdn,String otype) {
		long begin = System.currentTimeMillis();
		// Changes the shared LoopMdn objects in place, so every duplicate entry for the number is
		// updated and tryAcquireMdn sees the change at once, until the next reload replaces the
		// list.
		loopMdnList.forEach( loopmdn -> {
			String oldMdn = loopmdn.getMdn();
			if (oldMdn != null && !"".equals(oldMdn) && oldMdn.equals(mdn)) {
				loopmdn.setOtype(otype);
				log.info("loopmdn update:" + mdn+",otype:"+otype);
			}
		});
		long d = System.currentTimeMillis()-begin;
		log.info("******update loopmdn "+mdn+" otype:"+otype+" d:"+d + ",loopmdnList的大小："+loopMdnList.size());
	}

	public void applyMessage(JSONObject obj) {
		// A null object is ignored; optype add, delete or update is acted on, and any other value
		// is dropped.
		if( obj != null ){
			String optype = obj.getString("optype");
			String updateType = obj.getString("updateType");
			String gid = obj.getString("gid");
			String phone = obj.getString("phone");
			String city = obj.getString("city");
			String otype = obj.getString("otype");
			LoopMdn loopmdn = new LoopMdn();
			loopmdn.setGid(gid);
			loopmdn.setMdn(phone);
			loopmdn.setCity(city);
			loopmdn.setOtype(otype);

			if("add".equals(optype)) {
				// Appends without checking for the number, so an add for a number already listed
				// makes a duplicate with its own rotation slot.
				loopMdnList.add(loopmdn);
			}else if("delete".equals(optype)) {
				removeMdn(phone);
			}else if("update".equals(optype)) {
				updateOtype(phone,otype);
			}
		}
	}
}
