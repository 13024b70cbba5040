/*
 * Keeps one lazily created instance, made on the first getInstance call, that holds the Activity
 * passed to setActivity.
 */
package com.BrivoBex.data;

import android.app.Activity;

/**
 * 当前游戏的客户数据
 */
public class LSCustomerData {
	private static LSCustomerData data = null;
	private Activity activity = null;

	private LSCustomerData() {
	}

	public static LSCustomerData getInstance() {
		if (data == null) {
			data = new LSCustomerData();
		}
		return data;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
