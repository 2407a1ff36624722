package cn.com.talrolor.sms.channel.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Settings of the program: config.properties from the classpath, or the file named by the system
 * property "config". A system property of the same name wins over the file. A missing key gives
 * null, or the default where one is given. The other getters are names of the same lookup.
 */
public class ConfigUtil {

	private static Properties props = new Properties();

	static {
		try {
			String file = System.getProperty("config");
			InputStream in = file != null ? new FileInputStream(file) : ConfigUtil.class.getClassLoader().getResourceAsStream("config.properties");
			if (in != null) {
				props.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getString(String key) {
		return System.getProperty(key, props.getProperty(key));
	}

	public static String getString(String key, String def) {
		String value = getString(key);
		return value == null ? def : value;
	}

	public static int getInt(String key, int def) {
		String value = getString(key);
		return value == null || value.trim().isEmpty() ? def : Integer.parseInt(value.trim());
	}

	public static Integer getInteger(String key, int def) {
		return getInt(key, def);
	}

	public static String getStringOrDefault(String key, String def) {
		return getString(key, def);
	}

	public static String getProperty(String key) {
		return getString(key);
	}

	public static String getPropertyOrDefault(String key, String def) {
		return getString(key, def);
	}

	public static String getValue(String key) {
		return getString(key);
	}

	public static String getValueOrDefault(String key, String def) {
		return getString(key, def);
	}

	public static String getConfig(String key) {
		return getString(key);
	}

	public static String getConfig(String key, String def) {
		return getString(key, def);
	}
}
