package com.dalbemex.dankeshare.util;

import com.dalbemex.dankeshare.data.ShareCircleAppInfo;

/**
 * A share circle announces itself as "appId:name", the appId being that of the app that created it.
 */
public class DigestUtil {
	/**
	 * The announcement of a share circle of the given app, in the form decodeSSID reads.
	 */
	public static String encodeSSID(String name, ShareCircleAppInfo appInfo) {
		return appInfo.appId + ":" + name;
	}

	/**
	 * Returns the share circle name carried by an announcement of the given app, or null when the
	 * announcement belongs to another app.
	 */
	public static String decodeSSID(String ssid, ShareCircleAppInfo appInfo) {
		String prefix = appInfo.appId + ":";
		if (ssid == null || !ssid.startsWith(prefix)) {
			return null;
		}
		return ssid.substring(prefix.length());
	}
}
