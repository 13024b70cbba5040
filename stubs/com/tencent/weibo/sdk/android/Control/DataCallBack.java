/*
 * Stand-in for the Tencent Weibo SDK (cached callback). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.Control;

public interface DataCallBack {
	void callBack();
}
