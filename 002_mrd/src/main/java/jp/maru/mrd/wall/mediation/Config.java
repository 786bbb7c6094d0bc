/*
 * Reads config.properties from this class's package on the classpath once, when the class loads,
 * and fixes the base URL and log level for the mediation code; any property that is missing or
 * unreadable, and a log level that is negative or not a number, falls back to its default.
 */
package jp.maru.mrd.wall.mediation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

abstract class Config {
	protected static final String LOG_TAG_ = "jp.maru.mrd.wall.mediation";
	protected static final int LOG_LEVEL_DEFAULT = 0;
	protected static final int LOG_LEVEL_;
	protected static final String BASE_URL_DEFAULT = "https://mediation.wallsdk.example/";
	protected static final String BASE_URL_;
	
	public static final String VERSION = "1.1.2";
	
	static {
		Properties props = new Properties();
		InputStream stream = null;
		try {
			stream = Config.class.getResourceAsStream("config.properties");
			props.load(stream);
		}
		catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		
		// BASE URL
		String value = props.getProperty("BASE_URL");
		BASE_URL_ = value != null ? value : BASE_URL_DEFAULT;
		
		// LOG_LEVEL
		value = props.getProperty("LOG_LEVEL");
		int lv = LOG_LEVEL_DEFAULT;
		if (value != null) {
			try {
				lv = Integer.parseInt(value);
				// Negative and non-numeric values both end as level 0, so only a positive level
				// turns on the debug logging that callers gate on LOG_LEVEL_ > 0.
				if (lv < 0) {
					lv = LOG_LEVEL_DEFAULT;
				}
			}
			catch (NumberFormatException e) {
				// lv keeps its default value
			}
		}
		LOG_LEVEL_ = lv;
		
	}
}
