package jp.maru.mrd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

abstract class Config {
	protected static final String LOG_TAG_ = "mrd";

	protected static final int LOG_LEVEL_DEFAULT = 0;
	protected static final int LOG_LEVEL_;

	/**
	 * Base URL of this interface.<br />
	 * It is the complete URL, and a further path may be appended to it.
	 */
	protected static final String BASE_URL_DEFAULT = "http://android.public.ads.example/";
	protected static final String BASE_URL_;

	protected static final String OPTOUT_INFORMATION_URL = "http://public.ads.example/optout/";

	public static final String VERSION = "2.0.0";

	/**
	 * This is a compile-time constant and is not read from the properties.
	 */
	protected static final int DEBUG_ = 0;
	static {
		// Optional overrides are read from "Config.properties" next to this class.
		Properties prop = new Properties();
		InputStream is = null;
		// Any failure, including a missing resource, is swallowed, and the defaults below then
		// apply.
		try {
			String fname = "Config.properties";
			is = Config.class.getResourceAsStream(fname);
			prop.load(is);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try { is.close(); is = null; } catch (IOException e2) {}
			}
		}
		String baseUrl = prop.getProperty("BASE_URL");
		BASE_URL_ = baseUrl != null ? baseUrl : BASE_URL_DEFAULT;

		String logLv = prop.getProperty("LOG_LEVEL");
		int lv = LOG_LEVEL_DEFAULT;
		if (logLv != null) {
			try {
				lv = Integer.parseInt(logLv);
				// Negative or non-numeric values fall back to level 0.
				lv = lv >= 0 ? lv : LOG_LEVEL_DEFAULT;
			} catch (NumberFormatException e) {}
		}
		LOG_LEVEL_ = lv;
	}
} // !abstract class Config
