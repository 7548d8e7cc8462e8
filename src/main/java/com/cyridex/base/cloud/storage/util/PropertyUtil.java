/*
 * Loads properties/cloud.properties into one shared Properties on first use, then answers each
 * lookup from it as a trimmed string or an int.
 */
package com.cyridex.base.cloud.storage.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads properties/cloud.properties from the working directory, once.
 */
public class PropertyUtil {

	private static Logger logger = Logger.getLogger(PropertyUtil.class);

	private static final String FILE = "properties/cloud.properties";

	private static Properties properties = null;

	/**
	 * Synchronized so that concurrent first calls load the file only once. If reading fails, the
	 * empty Properties is kept, so every key then reads null and the file is not tried again.
	 */
	private static synchronized Properties load() {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = new FileInputStream(FILE)) {
				properties.load(in);
			} catch (IOException e) {
				logger.error("read " + FILE + " error", e);
			}
		}
		return properties;
	}

	/**
	 * Returns null for a missing key.
	 */
	public static String getProperty(String key) {
		String value = load().getProperty(key);
		return value == null ? null : value.trim();
	}

	/**
	 * Unparsable text gives 0, as StringUtil.praseInt does.
	 */
	public static int getPropertyAsInt(String key) {
		return StringUtil.praseInt(getProperty(key));
	}
}
