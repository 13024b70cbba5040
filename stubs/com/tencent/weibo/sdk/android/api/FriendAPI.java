/*
 * Stand-in for the Tencent Weibo SDK (FriendAPI). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.api;

import com.tencent.weibo.sdk.android.model.AccountModel;

public class FriendAPI {
	public FriendAPI(AccountModel account) {
	}
}
