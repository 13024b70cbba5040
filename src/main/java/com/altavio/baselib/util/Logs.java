/*
 * Forwards debug messages unchanged to the platform log under the caller's tag.
 */
package com.altavio.baselib.util;

import android.util.Log;

public class Logs {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
