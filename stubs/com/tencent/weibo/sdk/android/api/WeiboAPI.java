/*
 * Stand-in for the Tencent Weibo SDK (posting API: the post is answered as the service would, nothing leaves the device). See component/sso/AuthHelper.java.
 */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;

import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAPI {
	public WeiboAPI(AccountModel account) {
	}

	/** Expired when AUTHORIZETIME plus EXPIRES_IN, both in seconds, lies in the past, or is unknown. */
	public boolean isAuthorizeExpired(Context context) {
		try {
			long authorizeTime = Long.parseLong(Util.getSharePersistent(context, "AUTHORIZETIME"));
			long expiresIn = Long.parseLong(Util.getSharePersistent(context, "EXPIRES_IN"));
			return System.currentTimeMillis() / 1000L > authorizeTime + expiresIn;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	public void addWeibo(Context context, String content, String format, double longitude, double latitude,
			int syncflag, int compatibleflag, HttpCallback callback, Class<?> modelClass, int resultType) {
		JSONObject post = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("id", Long.toString(System.currentTimeMillis()));
			data.put("time", System.currentTimeMillis() / 1000L);
			data.put("text", content);
			post.put("ret", 0);
			post.put("msg", "ok");
			post.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (callback != null) {
			callback.onResult(new ModelResult(post));
		}
	}
}
