/*
 * Binds a Tencent Weibo login to a game account and posts messages for it. auth saves the game app
 * ID and UID, then runs SSO authorization through doauth when no unexpired token is stored, or
 * goes straight to inform otherwise; a passed authorization stores the token fields and calls
 * notifyServer. inform and notifyServer both POST JSON to the BIND_URL from the SDK config and
 * report through WeiboCallback.onAuthResult. State is shared through the single instance and
 * through Util's persistent storage, which getAccessToken rereads to rebuild the API objects, so
 * setActivity or auth must supply an activity before any token lookup.
 */
package com.altavio.tweibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.altavio.baselib.util.JsonBuilder;
import com.tencent.weibo.sdk.android.Control.DataCache;
import com.tencent.weibo.sdk.android.Control.DataCallBack;
import com.tencent.weibo.sdk.android.api.FriendAPI;
import com.tencent.weibo.sdk.android.api.LbsAPI;
import com.tencent.weibo.sdk.android.api.TimeLineAPI;
import com.tencent.weibo.sdk.android.api.UserAPI;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.GeneralDataShowActivity;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import httpClient.HttpCoreAsync;
import httpClient.HttpCoreListener;
import httpClient.HttpCoreParam;
import httpClient.HttpCoreRequest;
import httpClient.HttpCoreResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TSWeibo implements WeiboInterface {

	/**
	 * Single shared instance created lazily by getInstance; every field below is therefore shared
	 * by all callers, including TWeibo.
	 */
	private static TSWeibo weibo = null;
	private Activity activity = null;
	/**
	 * Token the API objects below were built from; getAccessToken compares it with the stored
	 * token to decide when to rebuild them.
	 */
	private String accessToken = null;
	private FriendAPI friendAPI;
	private TimeLineAPI timeLineAPI;
	private WeiboAPI weiboAPI;
	private UserAPI userAPI;
	private LbsAPI lbsAPI;

	/**
	 * Result handler passed to WeiboAPI.addWeibo; it is assigned only at the end of auth, so posts
	 * use whichever handler the latest auth call created.
	 */
	private HttpCallback mCallBack;
	private String requestFormat = "json";
	/**
	 * Coordinates sent with every post; nothing in this class assigns them, so posts carry 0 and
	 * 0.
	 */
	private double longitude = 0;
	private double latitude = 0;
	private Location mLocation;

	private TSWeibo() {
	}

	public static TSWeibo getInstance() {
		if (weibo == null) {
			weibo = new TSWeibo();
		}
		return weibo;
	}

	/**
	 * 外部需要设定Activity参数
	 * */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void auth(Activity context, WeiboCallback call, String gameAppID, String gameUID) {
		activity = context;
		Util.saveSharePersistent(context, WeiboCallback.WEIBO_GAME_APPID, gameAppID);
		Util.saveSharePersistent(context, WeiboCallback.WEIBO_GAME_UID, gameUID);
		Log.i("cocos2d-x debug info", "appId = " + gameAppID);
		Log.i("cocos2d-x debug info", "uid =" + gameUID);
		// getAccessToken runs first and builds weiboAPI whenever a token is stored, so the expiry
		// check only runs on an existing weiboAPI. A missing or expired token leads to full
		// authorization; otherwise the server is only asked about the existing binding.
		if (getAccessToken() == null || weiboAPI.isAuthorizeExpired(context)) {
			// APP_KEY must parse as a long; Long.valueOf throws NumberFormatException for a
			// missing or non-numeric value.
			long appid = Long.valueOf(Util.getConfig().getProperty("APP_KEY"));
			String app_secket = Util.getConfig().getProperty("APP_KEY_SEC");
			doauth(context, appid, app_secket, call);
		} else {
			Log.i("cocos2d-x debug info", "还在授权期内，不用重新授权");
			inform(context, call);
		}

		/**
		 * 处理发微博返回的结果
		 * */
		mCallBack = new HttpCallback() {
			@Override
			public void onResult(Object object) {
				ModelResult result = (ModelResult) object;
				// A null result or one without a payload counts as failure; otherwise the
				// payload's string form is shown in GeneralDataShowActivity through the "data"
				// extra.
				if (result != null && result.getObj() != null) {
					Toast.makeText(context, "成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context,
							GeneralDataShowActivity.class);
					String response = result.getObj().toString();
					Log.i("", response);
					intent.putExtra("data", response);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "发生异常", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public void addWeibo(Context context, String content) {
		// getAccessToken also rebuilds weiboAPI when the stored token changed, so the post uses
		// the current token; without a token it shows its own toast and nothing is sent.
		if (getAccessToken() != null) {
			Log.i("cocos2d-x debug info", "add weibo");
			weiboAPI.addWeibo(context, content, requestFormat, longitude, latitude,
					0, 0, mCallBack, null, 4);
		} else {
			Log.i("cocos2d-x debug info", " no token add weibo fail");
		}

	}

	@Override
	public void deleteWeibo(Context context) {
		// Logs out by clearing persisted values; the cached accessToken field and API objects are
		// left as they are, but getAccessToken rereads storage on its next call.
		Util.clearSharePersistent(context);
		Toast.makeText(context, "注销成功", Toast.LENGTH_SHORT).show();
	}

	public void uploading(Context context, String type, String data) {

	}

	/**
	 * 实现授权接口
	 * */
	private void doauth(final Context context, long appid, String app_secket,
			final WeiboCallback callback) {
		Log.i("cocos2d-x debug info", "doauth");
		OnAuthListener mAuthListener = new OnAuthListener() {

			@Override
			public void onWeiBoNotInstalled() {
				// Without the Weibo client, authorization goes through the Authorize activity
				// instead, and its outcome comes back through the DataCallBack built here.
				Toast.makeText(context, "onWeiBoNotInstalled",
						1000).show();
				Intent intent = new Intent(context, Authorize.class);
				DataCallBack call = new DataCallBack() {
					@Override
					public void callBack() {
						// Runs the same server notification as a passed SSO authorization, then
						// prints the stored open ID and expiry.
						onAuthSucessReturn(context, callback);
						String openid = Util.getSharePersistent(context,"OPEN_ID");
						String expires_in = Util.getSharePersistent(context,"EXPIRES_IN");
						String info = "openId="+openid+",expries_in="+expires_in;
						System.out.println(info);
					}
				};
				// The current time in milliseconds serves as a key: the callback is put into
				// DataCache.dataMap under it and the same string goes out as the "callBackKey"
				// extra, tying the intent to this callback.
				String callBackKey = String.valueOf(System.currentTimeMillis());
				DataCache.dataMap.put(callBackKey, call);
				intent.putExtra("callBackKey", callBackKey);
				// A failure to start the activity is caught and printed, so no result reaches the
				// WeiboCallback from this path.
				try {
					context.startActivity(intent);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onWeiboVersionMisMatch() {
				Toast.makeText(context, "onWeiboVersionMisMatch",
						1000).show();
				Intent intent = new Intent(context, Authorize.class);
				DataCallBack call = new DataCallBack() {
					@Override
					public void callBack() {
						onAuthSucessReturn(context, callback);
					}
				};
				String callBackKey = String.valueOf(System.currentTimeMillis());
				DataCache.dataMap.put(callBackKey, call);
				intent.putExtra("callBackKey", callBackKey);
				context.startActivity(intent);

			}

			@Override
			public void onAuthFail(int result, String err) {
				// Failure is reported as status 1 with empty open ID and name, result "exception"
				// and the SDK's error text.
				Toast.makeText(context, "result : " + result,
						1000).show();
				Bundle bundle = new Bundle();
				bundle.putString(WeiboCallback.WEIBO_OPENID, "");
				bundle.putString(WeiboCallback.WEIBO_NAME, "");
				bundle.putString(WeiboCallback.WEIBO_RESULT, "exception");
				bundle.putString(WeiboCallback.WEIBO_ERR, err);
				callback.onAuthResult(1, bundle);

			}

			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				Toast.makeText(context, "passed", 1000).show();
				// The token fields must be persisted before onAuthSucessReturn, since notifyServer
				// and getAccessToken read them back from storage rather than from token.
				// AUTHORIZETIME is stored in whole seconds, e.g. a millisecond count of 5123
				// becomes 5.
				Util.saveSharePersistent(context, "ACCESS_TOKEN",token.accessToken);
				Util.saveSharePersistent(context, "EXPIRES_IN",String.valueOf(token.expiresIn));
				Util.saveSharePersistent(context, "OPEN_ID", token.openID);
				Util.saveSharePersistent(context, "OPEN_KEY", token.omasKey);
				Util.saveSharePersistent(context, "REFRESH_TOKEN", "");
				Util.saveSharePersistent(context, "NAME", name);
				Util.saveSharePersistent(context, "NICK", name);
				Util.saveSharePersistent(context, "CLIENT_ID",Util.getConfig().getProperty("APP_KEY"));
				Util.saveSharePersistent(context, "AUTHORIZETIME",String.valueOf(System.currentTimeMillis() / 1000L));
				Log.v("OPEN_ID", token.openID);
				onAuthSucessReturn(context, callback);
			}
		};

		// The listener must be registered before auth starts, because the outcome arrives only
		// through its callbacks.
		AuthHelper.register(context, appid, app_secket, mAuthListener);
		// 授权， 授权结果见 {link OnAuthListener} 接口的回调结果
		AuthHelper.auth(context, "");

	}

	/**
	 * 用户授权后，通知服务器授权信息
	 * */
	private void onAuthSucessReturn(Context context, WeiboCallback callback) {

		notifyServer(context, callback);
	}

	/**
	 * Reads the token from storage on every call. The API objects are built again whenever the
	 * stored token differs from the one they hold. An empty or missing token shows a toast and
	 * returns null.
	 */
	private String getAccessToken() {
		// Without an activity there is no storage to read, so this returns null without showing
		// the toast.
		if (activity == null) {
			return null;
		}
		String accessToken = Util.getSharePersistent(activity, "ACCESS_TOKEN");
		if (accessToken != null && !"".equals(accessToken)) {
			// Rebuilding only on change keeps the existing API objects while the same token stays
			// stored.
			if (!accessToken.equals(this.accessToken)) {
				this.accessToken = accessToken;
				AccountModel account = new AccountModel(accessToken);
				friendAPI = new FriendAPI(account);
				timeLineAPI = new TimeLineAPI(account);
				weiboAPI = new WeiboAPI(account);
				userAPI = new UserAPI(account);
				lbsAPI = new LbsAPI(account);
			}
			return accessToken;
		} else {
			Toast.makeText(activity, "请先授权", Toast.LENGTH_SHORT).show();
			return null;
		}
	}

	/**
	 * Asks the bind server about an existing binding (node 1005) using only the game app ID and
	 * the stored open ID; auth calls it when the stored token is still valid. The open ID is read
	 * through the activity field, the app ID through context.
	 */
	public void inform(final Context context, final WeiboCallback callback) {
		Log.i("cocos2d-x debug info", "开始 info");
		HttpCoreRequest reqData = new HttpCoreRequest();
		// 可以在property文件中找到api申请地址
		String url = Util.getConfig().getProperty("BIND_URL");
		Log.i("cocos2d-x debug info", "url=" + url);
		reqData.setReqUrl(url);
		reqData.setReqType(HttpCoreParam.ReqType.POST);
		String openid = Util.getSharePersistent(activity, "OPEN_ID");

		JsonBuilder builder = new JsonBuilder();
		String appID = Util.getSharePersistent(context,
				WeiboCallback.WEIBO_GAME_APPID);
		builder.put("node", 1005);
		// The stored game app ID must be a decimal integer string; otherwise Integer.parseInt
		// throws before the request is queued and the callback is never called.
		builder.put("appID", Integer.parseInt(appID));
		builder.put("wbType", TWeibo.TS);
		builder.put("wbOpenid", openid);

		reqData.setReqData(builder.toJsonString().getBytes());
		Log.i("cocos2d-x debug info", "5");

		// 准备发送异步请求
		reqData.setListener(new HttpCoreListener() {

			// 回复结果返回到此函数中
			@Override
			public void onResponse(HttpCoreResponse response) {
				// An empty response is reported as status 1 with result "exception", but carrying
				// the stored open ID and name.
				if (response.getResContent() == null) {
					Bundle bundle = new Bundle();
					bundle.putString(WeiboCallback.WEIBO_OPENID,
							Util.getSharePersistent(context, "OPEN_ID"));
					bundle.putString(WeiboCallback.WEIBO_NAME,
							Util.getSharePersistent(context, "NAME"));
					bundle.putString(WeiboCallback.WEIBO_RESULT, "exception");
					bundle.putString(WeiboCallback.WEIBO_ERR, "");

					callback.onAuthResult(1, bundle);
					return;
				}
				String result = new String(response.getResContent());
				Log.i("cocos2d-x debug info", result);

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// The server's own status becomes the callback status and its "state" string
					// the result; a missing field raises JSONException and lands in the catch
					// below.
					int node = jsonObject.getInt("node");
					int status = jsonObject.getInt("status");
					String state = jsonObject.getString("state");

					Log.i("cocos2d-x info debug", "node = " + node
							+ ",status=" + status + ",state=" + state);

					Bundle bundle = new Bundle();
					bundle.putString(WeiboCallback.WEIBO_OPENID,
							Util.getSharePersistent(context, "OPEN_ID"));
					bundle.putString(WeiboCallback.WEIBO_NAME,
							Util.getSharePersistent(context, "NAME"));
					if(state == null)
					{
						state = "";
					}
					bundle.putString(WeiboCallback.WEIBO_RESULT, state);
					bundle.putString(WeiboCallback.WEIBO_ERR, "");
					callback.onAuthResult(status, bundle);

				} catch (JSONException e) {
					// Unparsable JSON is reported the same way as an empty response: status 1,
					// result "exception".
					Bundle bundle = new Bundle();
					bundle.putString(WeiboCallback.WEIBO_OPENID,
							Util.getSharePersistent(context, "OPEN_ID"));
					bundle.putString(WeiboCallback.WEIBO_NAME,
							Util.getSharePersistent(context, "NAME"));
					bundle.putString(WeiboCallback.WEIBO_RESULT, "exception");
					bundle.putString(WeiboCallback.WEIBO_ERR, "");

					callback.onAuthResult(1, bundle);

					e.printStackTrace();
				}
			}

		});

		// The request is sent asynchronously; onAuthResult is called later from the response
		// listener, not before this method returns.
		HttpCoreAsync.getInstance().addRequest(reqData);
	}

	/**
	 * 通知服务器授权信息
	 * */
	public void notifyServer(final Context context, final WeiboCallback callback) {
		// Registers the binding (node 1004) after a fresh authorization, sending the game app ID
		// and UID with the stored Weibo name, open ID, open key and token. Response handling
		// matches inform except that a null state is passed on unchanged.
		Log.i("cocos2d-x debug info", "开始 notify");
		HttpCoreRequest reqData = new HttpCoreRequest();
		// 可以在property文件中找到api申请地址
		String url = Util.getConfig().getProperty("BIND_URL");
		Log.i("cocos2d-x debug info", "url=" + url);
		reqData.setReqUrl(url);
		reqData.setReqType(HttpCoreParam.ReqType.POST);
		Log.i("cocos2d-x debug info", "1");

		String openid = Util.getSharePersistent(activity, "OPEN_ID");
		Log.i("cocos2d-x debug info", "2");
		String openKey = Util.getSharePersistent(activity, "OPEN_KEY");
		Log.i("cocos2d-x debug info", "3");
		String accessToken = Util.getSharePersistent(activity, "ACCESS_TOKEN");
		Log.i("cocos2d-x debug info", "4");

		JsonBuilder builder = new JsonBuilder();
		Log.i("cocos2d-x debug info", "context=" + context);
		String appID = Util.getSharePersistent(context,
				WeiboCallback.WEIBO_GAME_APPID);
		Log.i("cocos2d-x debug info", "5");
		builder.put("node", 1004);
		// Same integer requirement on the stored game app ID as in inform.
		builder.put("appID", Integer.parseInt(appID));
		builder.put("wbType", TWeibo.TS);
		builder.put("uid",
				Util.getSharePersistent(context, WeiboCallback.WEIBO_GAME_UID));
		Log.i("cocos2d-x debug info", "6");
		builder.put("uname", Util.getSharePersistent(context, "NAME"));
		builder.put("wbOpenid", openid);
		builder.put("wbOpenkey", openKey);
		builder.put("wbToken", accessToken);

		reqData.setReqData(builder.toJsonString().getBytes());
		Log.i("cocos2d-x debug info", "7");
		// 准备发送异步请求
		reqData.setListener(new HttpCoreListener() {

			// 回复结果返回到此函数中
			@Override
			public void onResponse(HttpCoreResponse response) {
				if (response.getResContent() == null) {
					Bundle bundle = new Bundle();
					bundle.putString(WeiboCallback.WEIBO_OPENID,
							Util.getSharePersistent(context, "OPEN_ID"));
					bundle.putString(WeiboCallback.WEIBO_NAME,
							Util.getSharePersistent(context, "NAME"));
					bundle.putString(WeiboCallback.WEIBO_RESULT, "exception");
					bundle.putString(WeiboCallback.WEIBO_ERR, "");

					callback.onAuthResult(1, bundle);
					return;
				}
				String result = new String(response.getResContent());
				Log.i("cocos2d-x debug info", result);

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					int node = jsonObject.getInt("node");
					int status = jsonObject.getInt("status");
					String state = jsonObject.getString("state");

					Log.i("cocos2d-x info debug", "node = " + node
							+ ",status=" + status + ",state=" + state);

					Bundle bundle = new Bundle();
					bundle.putString(WeiboCallback.WEIBO_OPENID,
							Util.getSharePersistent(context, "OPEN_ID"));
					bundle.putString(WeiboCallback.WEIBO_NAME,
							Util.getSharePersistent(context, "NAME"));
					bundle.putString(WeiboCallback.WEIBO_RESULT, state);
					bundle.putString(WeiboCallback.WEIBO_ERR, "");
					callback.onAuthResult(status, bundle);

				} catch (JSONException e) {
					Bundle bundle = new Bundle();
					bundle.putString(WeiboCallback.WEIBO_OPENID,
							Util.getSharePersistent(context, "OPEN_ID"));
					bundle.putString(WeiboCallback.WEIBO_NAME,
							Util.getSharePersistent(context, "NAME"));
					bundle.putString(WeiboCallback.WEIBO_RESULT, "exception");
					bundle.putString(WeiboCallback.WEIBO_ERR, "");

					callback.onAuthResult(1, bundle);

					e.printStackTrace();
				}
			}

		});

		HttpCoreAsync.getInstance().addRequest(reqData);
	}
}
