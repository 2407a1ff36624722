/*
 * Each write creates the directory if needed, opens the current file in append mode, writes the
 * line and a newline in UTF-8, then closes the file. Exceptions are logged, not thrown.
 */
package cn.com.talrolor.sms.channel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends one line per call to dir/prefix + now(datePattern) + suffix, so a new file starts each
 * time the formatted time changes.
 */
public class FailLogWriter {

	private static final Logger log = LoggerFactory.getLogger(FailLogWriter.class);

	private File dir;
	private String prefix;
	private String suffix;
	private FastDateFormat format;

	public FailLogWriter(String dir, String prefix, String suffix, String datePattern) {
		this.dir = new File(dir);
		this.prefix = prefix;
		this.suffix = suffix;
		this.format = FastDateFormat.getInstance(datePattern);
	}

	/**
	 * synchronized keeps each line from concurrent callers whole within the file.
	 */
	public synchronized void write(String line) {
		try {
			dir.mkdirs();
			// For example, prefix "fail_", pattern "yyyyMMddHH" and suffix ".log" start a new file
			// each hour.
			File file = new File(dir, prefix + format.format(System.currentTimeMillis()) + suffix);
			Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				out.write(line + "\n");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			log.error("write " + dir + " failed: " + line, e);
		}
	}

	public void append(String line) {
		write(line);
	}

	public void writeLine(String line) {
		write(line);
	}

	public void writeSubmitResp(String line) {
		write(line);
	}
}
