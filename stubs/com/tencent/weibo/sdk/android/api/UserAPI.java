/*
 * Stand-in for the Tencent Weibo SDK (UserAPI). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.api;

import com.tencent.weibo.sdk.android.model.AccountModel;

public class UserAPI {
	public UserAPI(AccountModel account) {
	}
}
