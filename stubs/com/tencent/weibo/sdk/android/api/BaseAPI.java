/*
 * Stand-in for the Tencent Weibo SDK (API base). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.api;

import com.tencent.weibo.sdk.android.model.AccountModel;

public class BaseAPI {
	protected final AccountModel account;

	public BaseAPI(AccountModel account) {
		this.account = account;
	}
}
