/*
 * Stand-in for the Tencent Weibo SDK (TimeLineAPI). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.api;

import com.tencent.weibo.sdk.android.model.AccountModel;

public class TimeLineAPI {
	public TimeLineAPI(AccountModel account) {
	}
}
