/*
 * Stand-in for the Tencent Weibo SDK (LbsAPI). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.api;

import com.tencent.weibo.sdk.android.model.AccountModel;

public class LbsAPI {
	public LbsAPI(AccountModel account) {
	}
}
