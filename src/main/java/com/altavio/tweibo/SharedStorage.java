/*
 * Thin wrapper over one SharedPreferences file. Each call reopens the file by name and either
 * writes one value synchronously with commit, returning whether it was saved, or reads one value
 * with a fixed default. SelfWeibo keeps its uid, app id and open id here.
 */
package com.altavio.tweibo;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedStorage {

	public static SharedStorage storage;
	private SharedStorage(){}
	public static SharedStorage getInstance(){
		if(storage==null){
			storage = new SharedStorage();
		}
		return storage;
	}

	private static final String FILE_NAME = "letu_miaomiao";

	public boolean put(Context context, String key, String value) {
		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public boolean put(Context context, String key, long value) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public boolean put(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public String get(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME, 0);
		// A missing key yields an empty string, which callers use as the not-set marker.
		return settings.getString(key, "");
	}

	public long getLong(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME, 0);
		// Missing keys read as 0 here and as false in getBoolean, so a stored zero or false cannot
		// be told apart from an absent key.
		return settings.getLong(key, 0);
	}

	public boolean getBoolean(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME, 0);
		return settings.getBoolean(key, false);
	}

	// clear cache
	public boolean clear(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME, 0);
		// Removes only the given key, not the whole file.
		return settings.edit().remove(key).commit();
	}
}
