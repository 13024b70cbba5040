/*
 * Stand-in for the Tencent Weibo SDK (API callback). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {
	void onResult(Object object);
}
