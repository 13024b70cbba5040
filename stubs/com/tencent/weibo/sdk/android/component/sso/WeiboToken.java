/*
 * Stand-in for the Tencent Weibo SDK (sign-in token). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {
	public String accessToken;
	/** Seconds. */
	public long expiresIn;
	public String openID;
	public String omasKey;
}
