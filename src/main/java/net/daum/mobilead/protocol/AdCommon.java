/*
 * Loads adcommon.properties from this class's package once, when the class is first used, and
 * wraps Log.d for the SDK.
 */
package net.daum.mobilead.protocol;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read from adcommon.properties beside this class, and its logging.
 */
public class AdCommon {
	private static final Properties mSettings = new Properties();

	static {
		// A missing resource makes load throw NullPointerException; either failure stops class
		// initialization, so every later use of the class fails too.
		try (InputStream in = AdCommon.class.getResourceAsStream("adcommon.properties")) {
			mSettings.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String get(String key) {
		return mSettings.getProperty(key);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}
}
