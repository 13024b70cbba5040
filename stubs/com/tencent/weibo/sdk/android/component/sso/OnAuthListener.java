/*
 * Stand-in for the Tencent Weibo SDK (sign-in listener). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {
	void onWeiBoNotInstalled();

	void onWeiboVersionMisMatch();

	void onAuthFail(int result, String err);

	void onAuthPassed(String name, WeiboToken token);
}
