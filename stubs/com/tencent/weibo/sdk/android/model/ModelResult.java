/*
 * Stand-in for the Tencent Weibo SDK (API result). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.model;

public class ModelResult {
	private final Object obj;

	public ModelResult(Object obj) {
		this.obj = obj;
	}

	public Object getObj() {
		return obj;
	}
}
