/*
 * Static helpers for storage paths: a fixed mount-point directory, and a "daoyou" folder under
 * external storage that is offered only while that storage is mounted.
 */
package com.BrivoBex.apkupdate;

import android.content.Context;
import android.os.Environment;

public class Config {
	private static String SDCARD_MNT = "/mnt/sdcard";
	
	public static String getInitDataDir()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(SDCARD_MNT);
		builder.append("/");
		return builder.toString();
	}
	
	public static Context globalContext;
	public static boolean sdcardExist()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static String getSdcardPath()
	{
		// Null when storage is not mounted; the path has no trailing slash, unlike getInitDataDir.
		if(sdcardExist())
		{
			StringBuilder builder = new StringBuilder();
			builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
			builder.append("/");
			builder.append("daoyou");
			return builder.toString();
		}
		return null;
	}
}
