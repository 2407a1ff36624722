/*
 * Base for topic message parsers: subclasses handle one line or a batch of lines, and
 * parseProperties turns a tab-separated key=value line into Properties with trimmed, upper-cased
 * keys.
 */
package cn.com.talrolor.sms.channel.main;

import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageParser {
	
	/**
	 * The key is a run without = or tab, and the value runs to the next tab: "a=1\tb = 2" gives
	 * A=1 and B=2.
	 */
	protected static String pairRegex = "([^=\t]+)=([^\t]*)";
	protected static Pattern pairPattern =Pattern.compile( pairRegex);

	private static Logger log = LoggerFactory.getLogger(MessageParser.class);

	public abstract void parseLine(String line);
	
	public abstract void parseLines(List<String> list);

	public static Properties parseProperties(String line){
		Properties result = new Properties();
		Matcher m =pairPattern.matcher(line);
		while(m.find()){
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key.toUpperCase(), value);
		}
		return result;
	}

}
