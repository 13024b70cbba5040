/*
 * Server-side account binding for the self login type. auth stores the uid and app id in
 * SharedStorage, then binds (node 1004) when no open id has been saved yet, or only notifies (node
 * 1005) when one has. Both paths send a JSON POST to the BIND_URL config entry through
 * HttpCoreAsync. Each reply becomes an onAuthResult call whose bundle carries the open id, an
 * empty name, a result string and an error text. Only a successful bind writes SELF_OPEN_ID, which
 * switches later auths to the notify path.
 */
package com.altavio.tweibo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.altavio.baselib.util.JsonBuilder;
import com.tencent.weibo.sdk.android.api.util.Util;

import httpClient.HttpCoreAsync;
import httpClient.HttpCoreListener;
import httpClient.HttpCoreParam;
import httpClient.HttpCoreRequest;
import httpClient.HttpCoreResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfWeibo implements WeiboInterface {

	//singleton
	private static SelfWeibo selfWeibo;
	private SelfWeibo(){}
	/**
	 * Lazily creates the single instance on the first call and returns that same object
	 * afterwards.
	 */
	public static SelfWeibo getInstance(){
		if(selfWeibo==null){
			selfWeibo = new SelfWeibo();
		}
		return selfWeibo;
	}

	//auth
	@Override
	public void auth(Activity activity, WeiboCallback weiboCallback,String appId,String uid) {
		// Stored before branching because notify and banding read the uid and app id back from
		// storage rather than taking them as parameters.
		SharedStorage.getInstance().put(activity, "SELF_UID", uid);
		SharedStorage.getInstance().put(activity, "SELF_APPID", appId);
		// SharedStorage.get returns an empty string for a missing key, so an empty value means no
		// bind has succeeded yet.
		if(!SharedStorage.getInstance().get(activity, "SELF_OPEN_ID").equals("")){
			notify(activity,weiboCallback);
		}else{
			banding(activity,weiboCallback);
		}
	}

	private void notify(final Activity activity,final WeiboCallback callback){
		Log.i("cocos2d-x debug info", "开始 notify");
		final HttpCoreRequest req = new HttpCoreRequest();
		final String url = Util.getConfig().getProperty("BIND_URL");
		Log.i("cocos2d-x debug info", "url=" + url);
		req.setReqUrl(url);

		req.setReqType(HttpCoreParam.ReqType.POST);
		final String uid = SharedStorage.getInstance().get(activity, "SELF_UID");
		final String appId = SharedStorage.getInstance().get(activity, "SELF_APPID");
		// The open id sent is the stored uid itself.
		final String openId = uid;
		JsonBuilder builder = new JsonBuilder();
		builder.put("node", 1005);
		// The stored app id must be a decimal integer string; an empty or non-numeric value makes
		// parseInt throw NumberFormatException before any request is queued.
		builder.put("appID", Integer.parseInt(appId));
		builder.put("wbType", TWeibo.SELF);
		builder.put("wbOpenid", openId);
		req.setReqData(builder.toJsonString().getBytes());
		Log.i("cocos2d-x debug info", "5");
		req.setListener(new HttpCoreListener() {

			@Override
			public void onResponse(HttpCoreResponse response) {
				// A reply with no body is reported as status 1 with result exception and a
				// readable error text.
				if(response.getResContent()==null){
					Bundle result  = new Bundle();
					result.putString("WEIBO_OPENID",openId);
					result.putString("WEIBO_NAME","");
					result.putString("WEIBO_RESULT","exception");
					result.putString("WEIBO_ERR", "无法获取用户信息");
					callback.onAuthResult(1, result);
				}else{
					String response_result = new String(response.getResContent());
					Log.i("cocos2d-x debug info", response_result);
					try {
						JSONObject json = new JSONObject(response_result);
						// The reply must hold integer node and status fields and a string state; a
						// missing field throws JSONException and ends in the catch below.
						int node = json.getInt("node");
						int status = json.getInt("status");
						String state = json.getString("state");

						Log.i("cocos2d-x info debug", "node = " + node + ",status=" + status + ",state=" + state);

						Bundle result  = new Bundle();
						result.putString("WEIBO_OPENID",openId);
						result.putString("WEIBO_NAME","");
						result.putString("WEIBO_RESULT",state);
						result.putString("WEIBO_ERR","");
						// The server's status becomes the callback's result code unchanged, and
						// its state string becomes WEIBO_RESULT.
						callback.onAuthResult(status, result);
					} catch (JSONException e) {
						Bundle result  = new Bundle();
						result.putString("WEIBO_OPENID",openId);
						result.putString("WEIBO_NAME","");
						result.putString("WEIBO_RESULT","exception");
						result.putString("WEIBO_ERR", "");
						callback.onAuthResult(1, result);
						e.printStackTrace();
					}

				}
			}
		});
		HttpCoreAsync.getInstance().addRequest(req);

	}

	private void banding(final Activity activity,final WeiboCallback callback){
		Log.i("cocos2d-x debug info","开始 banding");
		final String uid = SharedStorage.getInstance().get(activity, "SELF_UID");
		final String appId = SharedStorage.getInstance().get(activity, "SELF_APPID");
		Log.i("cocos2d-x debug info","uid ="+uid+",appId = "+appId);
		final HttpCoreRequest req = new HttpCoreRequest();
		final String url = Util.getConfig().getProperty("BIND_URL");
		Log.i("cocos2d-x debug info", "url=" + url);
		req.setReqUrl(url);

		req.setReqType(HttpCoreParam.ReqType.POST);
		// The open id, open key and token are all filled with the stored uid.
		final String openId = uid;
		final String openKey = uid;
		final String accessToken= uid;
		JsonBuilder builder = new JsonBuilder();
		builder.put("node",1004);
		builder.put("appID",Integer.parseInt(appId));
		builder.put("wbType",TWeibo.SELF);
		builder.put("uid",uid);
		// The name is sent empty, matching the empty WEIBO_NAME returned to the callback.
		builder.put("uname","");
		builder.put("wbOpenid",openId);
		builder.put("wbOpenkey",openKey);
		builder.put("wbToken",accessToken);
		req.setReqData(builder.toJsonString().getBytes());
		Log.i("cocos2d-x debug info","5");
		req.setListener(new HttpCoreListener() {

			@Override
			public void onResponse(HttpCoreResponse response) {

				if(response.getResContent()==null){
					Bundle result  = new Bundle();
					result.putString("WEIBO_OPENID",openId);
					result.putString("WEIBO_NAME","");
					result.putString("WEIBO_RESULT","exception");
					result.putString("WEIBO_ERR", "无法获取用户信息");
					callback.onAuthResult(1, result);
				}else{
					String response_result = new String(response.getResContent());
					Log.i("cocos2d-x debug info",response_result);
					try {
						JSONObject json = new JSONObject(response_result);
						int node = json.getInt("node");
						int status = json.getInt("status");
						String state = json.getString("state");

						Log.i("cocos2d-x info debug", "node = "+node+",status="+status+",state="+state);

						// Only a binding the server accepted is kept; later auths then only notify.
						if (status == 0) {
							SharedStorage.getInstance().put(activity,"SELF_OPEN_ID",openId);
						}

						Bundle result  = new Bundle();
						result.putString("WEIBO_OPENID",openId);
						result.putString("WEIBO_NAME","");
						result.putString("WEIBO_RESULT",state);
						result.putString("WEIBO_ERR","");
						callback.onAuthResult(status, result);
					} catch (JSONException e) {
						Bundle result  = new Bundle();
						result.putString("WEIBO_OPENID",openId);
						result.putString("WEIBO_NAME","");
						result.putString("WEIBO_RESULT","exception");
						result.putString("WEIBO_ERR", "");
						callback.onAuthResult(1, result);
						e.printStackTrace();
					}

				}
			}
		});
		HttpCoreAsync.getInstance().addRequest(req);
	}

	//delete WeiBo
	@Override
	public void deleteWeibo(Context context) {

	}

	//addWeibo
	@Override
	public void addWeibo(Context activity, final String content) {

	}
}
