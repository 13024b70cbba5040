/*
 * Receiver of authorization results plus the Bundle keys it reads; TSWeibo also uses both GAME
 * keys as persistent-storage names.
 */
package com.altavio.tweibo;

import android.os.Bundle;

public interface WeiboCallback {

	public static final String WEIBO_OPENID = "WEIBO_OPENID";
	public static final String WEIBO_NAME = "WEIBO_NAME";
	public static final String WEIBO_TYPE = "WEIBO_TYPE";									
	public static final String WEIBO_RESULT = "WEIBO_RESULT";
	public static final String WEIBO_ERR = "WEIBO_ERR";
	public static final String WEIBO_TEXT = "WEIBO_TEXT";
	public static final String WEIBO_GAME_APPID = "WEIBO_GAME_APPID";
	public static final String WEIBO_GAME_UID = "WEIBO_GAME_UID";

	/**
	 * TSWeibo passes 1 for local failures and otherwise the bind server's status.
	 */
	void onAuthResult(int status,Bundle data);
}
