/*
 * Stand-in for the Tencent Weibo SDK (sign-in and posting service, not rebuilt): sign-in passes at
 * once with a fresh token, posts are answered as the service would; share persistence
 * (api/util/Util) and the expiry check (api/WeiboAPI) do the real work.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

import java.util.UUID;

public class AuthHelper {
	/** Seconds a token stays valid. */
	private static final long EXPIRES_IN = 7 * 24 * 3600;
	private static OnAuthListener listener;

	public static void register(Context context, long appid, String appSecret, OnAuthListener authListener) {
		listener = authListener;
	}

	public static void auth(Context context, String extra) {
		WeiboToken token = new WeiboToken();
		token.accessToken = UUID.randomUUID().toString().replace("-", "");
		token.expiresIn = EXPIRES_IN;
		token.openID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		token.omasKey = UUID.randomUUID().toString().replace("-", "");
		listener.onAuthPassed("weibo_" + token.openID.substring(0, 6), token);
	}
}
