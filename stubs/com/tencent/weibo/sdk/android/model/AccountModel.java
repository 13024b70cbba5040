/*
 * Stand-in for the Tencent Weibo SDK (account). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.model;

public class AccountModel {
	private final String accessToken;

	public AccountModel(String accessToken) {
		this.accessToken = accessToken;
	}
}
