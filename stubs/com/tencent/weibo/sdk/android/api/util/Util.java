/*
 * Stand-in for the Tencent Weibo SDK (share persistence and configuration, doing the real work). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Util {
	private static final String PREFERENCES = "tencent_weibo";
	private static Properties config;

	public static void saveSharePersistent(Context context, String key, String value) {
		context.getSharedPreferences(PREFERENCES, 0).edit().putString(key, value).commit();
	}

	/** Returns "" for a key that was never saved. */
	public static String getSharePersistent(Context context, String key) {
		return context.getSharedPreferences(PREFERENCES, 0).getString(key, "");
	}

	public static void clearSharePersistent(Context context) {
		context.getSharedPreferences(PREFERENCES, 0).edit().clear().commit();
	}

	/** The application's settings from config.properties on the class path, read once. */
	public static synchronized Properties getConfig() {
		if (config == null) {
			config = new Properties();
			InputStream in = Util.class.getClassLoader().getResourceAsStream("config.properties");
			try {
				config.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return config;
	}
}
