/*
 * Binds the dispatcher framework to the bundled payment SDK (Matrix and its ContainerActivity) and
 * to the game's statistics server. Login and account switching open the SDK login screen, send the
 * returned authorization code to the server through authLogin, and store the user ID, name and
 * access token it answers with. Pay first gets an order ID from the server through getOrderId,
 * then opens the SDK payment screen with the stored ID and token, so Pay and the anti-addiction
 * query send empty strings until a login succeeds. Results go back as JSON through
 * wrapper.onFinish; failures are mostly only logged.
 */
package com.BrivoBex.dispatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.altavio.baselib.DispatcherWrapper;
import com.altavio.baselib.ExitCallBack;
import com.altavio.baselib.LSDispatch;
import com.altavio.baselib.io.LSProtocolConfigs;
import com.altavio.baselib.util.JsonBuilder;
import com.altavio.baselib.util.Logs;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import httpClient.HttpCoreAsync;
import httpClient.HttpCoreListener;
import httpClient.HttpCoreParam;
import httpClient.HttpCoreRequest;
import httpClient.HttpCoreResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LSDispatchPay extends LSDispatch{
	
	/**
	 * Empty until authLogin gets a server reply; overwritten on each later login or account switch
	 * and read by getOrderId and AntiAddiction.
	 */
	private String qihuID = "";
	private String qhUserName = ""; 
	private String accesstoken = "";
	
	/**
	 * getOrderId posts to moneyUrl and authLogin to userUrl; both are public statics, so changing
	 * one affects every instance.
	 */
	public static String moneyUrl = "http://203.0.113.10/operationStatistics/apiMoney.php";
	public static String userUrl = "https://203.0.113.10/operationStatistics/apiUser.php";


	@Override
	public void init(final DispatcherWrapper wrapper)
	{
		// The SDK is set up only when the inherited mInit accepts the wrapper; otherwise no init
		// reply is sent from here.
		if(mInit(wrapper))
		{
			Matrix.init(wrapper.activity, true, new IDispatcherCallback(){
				
				@Override
				public void onFinished(String data)
				{
					// 360SDK已经成功初始化
					JsonBuilder json = new JsonBuilder();
					json.put("node", LSProtocolConfigs.LS_FUNCTION_CODE_INIT);
					json.put("status", LSProtocolConfigs.LS_FUNCTION_STATUS_OK);
					// state is 0 in every reply this class builds; the outcome travels in status.
					json.put("state", 0);
					
					wrapper.onFinish(json.toJsonString());
				}
			});
		}
	}
	
	@Override
	public void invokeActivity(DispatcherWrapper wrapper) {

		// Only requests the base class does not handle reach this branch, and of those only
		// account switching is handled; any other node is dropped without a reply.
		if(!dispatchInvokeActivity(wrapper))
		{
			try {
				Logs.d("cocos2d-x debug info", "qihuPay invokeActivity reqJson="+wrapper.reqJson);
				JSONObject json = new JSONObject(wrapper.reqJson);
				int node = json.getInt("node");
				if(node==LSProtocolConfigs.LS_FUNCTION_CODE_SWITCHACCOUNT)
				{
					switchAccount(wrapper);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void execute(DispatcherWrapper wrapper) {
		// Same pattern as invokeActivity: only the anti-addiction node is handled, others are
		// dropped silently.
		if(!dispatchExecute(wrapper))
		{
			try {
				JSONObject json = new JSONObject(wrapper.reqJson);
				int node = json.getInt("node");
					
				if(node==LSProtocolConfigs.LS_FUNCTION_CODE_ANTIADDICTION)//防沉迷
				{
					AntiAddiction(wrapper);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destroy(final DispatcherWrapper wrapper) {

	}
	
	protected static final String RESPONSE_TYPE_CODE = "code";

	@Override
	public void Login(final DispatcherWrapper wrapper) {
		
		try {
			JSONObject json = new JSONObject(wrapper.reqJson);
			// getBoolean throws when the key is missing or not a boolean; the outer catch then
			// leaves the caller without any reply.
			boolean isLandScape = json.getBoolean("isLandScape");
			boolean isBgTransparent = json.getBoolean("isBgTransparent");
			Intent myIntext = getLoginIntent(wrapper.activity,isLandScape,isBgTransparent, true);
			
			final String uid = json.getString("PAY_UID");
			final String appId = json.getString("PRODUCTID");
			final String channelId = json.getString("CHANNELID");
			
			Matrix.invokeActivity(wrapper.activity, myIntext,
					new IDispatcherCallback() {
						@Override
						public void onFinished(String data) {
							Log.d("cocos2d-x debug info", "Login onFinish");
							// A null SDK result forwards nothing; otherwise the authorization code
							// is read from data.code.
							if (data != null) {
								try {
									JSONObject json = new JSONObject(data);
									JSONObject jdata = json.getJSONObject("data");
									String code = jdata.getString("code");
									
									authLogin(code,uid,appId,channelId,wrapper,true);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	private void switchAccount(final DispatcherWrapper wrapper)
	{
		Logs.d("cocos2d-x debug info", "qihuPay begin switchAccount");
		try {
			JSONObject json = new JSONObject(wrapper.reqJson);
			boolean isLandScape = json.getBoolean("isLandScape");
			boolean isBgTransparent = json.getBoolean("isBgTransparent");
			// Same flow as Login except that function code 14 opens the account-switch screen
			// instead of the login screen.
			Intent myIntext = getLoginIntent(wrapper.activity,isLandScape,isBgTransparent, false);
			final String uid = json.getString("PAY_UID");
			final String appId = json.getString("PRODUCTID");
			final String channelId = json.getString("CHANNELID");
			
			Matrix.invokeActivity(wrapper.activity, myIntext,
					new IDispatcherCallback() {
						@Override
						public void onFinished(String data) {
							Log.d("cocos2d-x debug info", "Login onFinish");
							if (data != null) {
								try {
									Log.d("cocos2d-x debug info", "1");
									JSONObject json = new JSONObject(data);
									Log.d("cocos2d-x debug info", "2");
									JSONObject jdata = json.getJSONObject("data");
									Log.d("cocos2d-x debug info", "3");
									String code = jdata.getString("code");
									Log.d("cocos2d-x debug info", "5");
									// Once the server answers, the new account's ID, name and
									// token replace the stored ones.
									authLogin(code,uid,appId,channelId,wrapper,false);
									Log.d("cocos2d-x debug info", "4");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void Pay(final DispatcherWrapper wrapper) {
		try {
			JSONObject json = new JSONObject(wrapper.reqJson);
			final String userId = json.getString("PAY_UID");
			final String productId = json.getString("PRODUCTID");
			final String channelId = json.getString("CHANNELID");
			final int money = json.getInt("total");
			final String goodId = json.getString("goodID");
			final String userName = json.getString("USERNAME");
			final String appName = json.getString("APPNAME");
		
			final boolean isBgTransparent = json.getBoolean("isBgTransparent");
			final boolean isLandScape = json.getBoolean("isLandScape");
			// The product name comes from the inherited goods table, looked up by the goodID
			// string, e.g. "4000".
			final String goodName = goods.get(goodId).get("name");
			// The payment screen opens only after the server returns an order ID; if that request
			// fails, getOrderId only logs and Pay never answers the wrapper.
			getOrderId(userId, productId,channelId, new OrderIDListener(){

				@Override
				public void onGetOrder(final String orderId,String qihuID,String token) {
					// 角色信息
					Bundle bundle = new Bundle();
					// 界面相关参数，360SDK界面是否以横屏显示。
					bundle.putBoolean("screen_orientation", isLandScape);
					// ----以下参数必填----
					// 登录之后得到的access token
					bundle.putString("access_token", token);
					// 360账号id
					bundle.putString("qihoo_user_id", qihuID);
					// 用户支付金额，最小单位为分，如10元请传入1000
					bundle.putString("amount", String.valueOf(money));
					// 支付比例，游戏币和人民币的比例
					bundle.putString("rate", "100");
					// 所购买商品名称
					bundle.putString("product_name", goodName);
					// 购买商品的ID
					bundle.putString("product_id", goodId);
					// 通知地址，360SDK服务端会向该地址发起支付异步通知
					bundle.putString("notify_uri","http://203.0.113.10/operationStatistics/sync_qihoo.php");
					// 应用名称
					bundle.putString("app_name", appName);
					// 用户名
					bundle.putString("app_user_name", userName);
					// 应用的用户id
					bundle.putString("app_user_id", userId);
					// 游戏订单id
					bundle.putString("app_order_id", orderId);

					// The bundle's token and user ID come from the last login, not from the
					// request JSON; total goes out unchanged as amount, so 100 is sent as "100".
					Intent myIntent = new Intent(wrapper.activity, ContainerActivity.class);
					myIntent.putExtras(bundle);
					// function_code 2 表明本次Intent请求是支付
					myIntent.putExtra("function_code", 2);
					myIntent.putExtra("login_bg_transparent", isBgTransparent);
					Matrix.invokeActivity(wrapper.activity, myIntent,
							new IDispatcherCallback() {
						@Override
						public void onFinished(String data) {
							Log.d("cocos2d-x debug info", "mPayCallback, data is " + data);
							try {
								JSONObject jsonRes = new JSONObject(data);
								int error_code = jsonRes.getInt("error_code");
								// error_msg 状态描述
								String error_msg = jsonRes.getString("error_msg");
								// Only error code 0 produces a reply, carrying the server order ID
								// and the requested amount; any other code ends without a reply to
								// the wrapper.
								if (error_code == 0) {
									// 返回码为0标识支付成功

									JsonBuilder json = new JsonBuilder();
									json.put("node", LSProtocolConfigs.LS_FUNCTION_CODE_PAY);
									json.put("status", LSProtocolConfigs.LS_FUNCTION_STATUS_OK);
									json.put("order", orderId);
									json.put("money", money);
									json.put("state", 0);
									
									wrapper.onFinish(json.toJsonString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
	}

	/**
	 * Does nothing; the exit dialog is reached through exit(activity, call).
	 */
	@Override
	public void Exit(DispatcherWrapper wrapper) {
		
	}
	
	@Override
	public void exit(final Activity activity, final ExitCallBack call)
	{
		// 退出游戏
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", false);
		// Function code 9 opens the SDK exit dialog with landscape turned off.
		bundle.putInt("function_code", 9);
		Intent myintent = new Intent(activity, ContainerActivity.class);
		myintent.putExtras(bundle);
		Matrix.invokeActivity(activity, myintent, new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				// 返回值为空的时候，SDK未做任何操作

				try {
					if (data != null) {
						JSONObject json = new JSONObject(data);
						int which = json.getInt("which");
						// which 2 and 1 are handled alike: the game's confirm callback runs, then
						// Matrix.destroy releases the SDK; 0 only cancels, and other values or a
						// null result do nothing.
						if (which == 2) {
							call.onConfirmExit();
							Matrix.destroy(activity);

						} else if (which == 1) {
							// 退出，可以调用游戏的退出代码完成退出

							call.onConfirmExit();
							Matrix.destroy(activity);

						} else if (which == 0) {
							// 取消，对话框隐藏

							call.onCancelExit();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}
	
	
	private Intent getLoginIntent(Activity activity,boolean isLandScape,boolean isBgTransparent,boolean isLogin)
	{
		Bundle bundle = new Bundle();
		// 界面相关参数，360SDK界面是否以横屏显示。
		bundle.putBoolean("screen_orientation",isLandScape);
		// 界面相关参数，登录界面背景是否透明。
		bundle.putBoolean("login_bg_transparent",isBgTransparent);
		// 返回授权码
		bundle.putString("response_type", RESPONSE_TYPE_CODE);

		// Code 1 opens the login screen and 14 the account-switch screen; both ask, through
		// response_type, for an authorization code rather than a token.
		if(isLogin)
		{
			// 登录所用的function_code
			bundle.putInt("function_code", 1);
		}
		else
		{
			// 切换账号所用的function_code
			bundle.putInt("function_code", 14);
		}
			
		// 启动360SDK登录界面
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		
		return intent;
	}
	
	
	private void authLogin(String code,String uid,String appId,String chId,final DispatcherWrapper wrapper,boolean isAuthLogin)
	{
		Log.d("cocos2d-x debug info", "authLogin");
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.put("node", 1006);
		// appId and chId are parsed to ints, so they must be decimal strings, e.g. "101" becomes
		// 101 and "10004" becomes 10004; a non-numeric value throws NumberFormatException, which
		// nothing here catches.
		jsonBuilder.put("appID", Integer.parseInt(appId));
		jsonBuilder.put("chID", Integer.parseInt(chId));		
		jsonBuilder.put("coding", uid);
		jsonBuilder.put("qhCode", code);
		
		HttpCoreRequest req = new HttpCoreRequest();
		req.setReqUrl(userUrl);
		req.setReqType(HttpCoreParam.ReqType.POST);
		req.setReqData(jsonBuilder.toJsonString().getBytes());
		req.setListener(new HttpCoreListener() {

			@Override
			public void onResponse(HttpCoreResponse response) {
				byte[] resp = response.getResContent();
				if(resp!=null)
				{
					// Decodes with the platform default charset.
					String str = new String(resp);
					
					try {
						JSONObject json = new JSONObject(str);
						// A missing status, state, qhUserID, qhUserName or accesstoken key throws
						// and switches to the exception reply below; the server's state string is
						// forwarded as the reply's status.
						int status = json.getInt("status");
						String state = json.getString("state");
						// Fields are written one at a time, so a reply lacking accesstoken has
						// already overwritten the stored ID and name before the exception branch
						// runs.
						qihuID = json.getString("qhUserID");
						qhUserName = json.getString("qhUserName");
						accesstoken = json.getString("accesstoken");
						
						JsonBuilder resJson = new JsonBuilder();
						resJson.put("node", LSProtocolConfigs.LS_FUNCTION_CODE_LOGIN);
						resJson.put("status", state);
						resJson.put("state", 0);
						
						resJson.put("WEIBO_OPENID", qihuID);
						resJson.put("WEIBO_NAME", qhUserName);

						wrapper.onFinish(resJson.toJsonString());
					} catch (JSONException e) {
						e.printStackTrace();
						// Failure replies use status "exception" and carry the previously stored
						// ID and name, which are empty strings if no login has succeeded yet.
						JsonBuilder resJson = new JsonBuilder();
						resJson.put("node", LSProtocolConfigs.LS_FUNCTION_CODE_LOGIN);
						resJson.put("status", "exception");
						resJson.put("state", 0);
						resJson.put("WEIBO_OPENID", qihuID);
						resJson.put("WEIBO_NAME", qhUserName);
						wrapper.onFinish(resJson.toJsonString());
					}
					Log.d("cocos2d-x debug info", "authLogin response received");
				}else
				{
					JsonBuilder resJson = new JsonBuilder();
					resJson.put("node", LSProtocolConfigs.LS_FUNCTION_CODE_LOGIN);
					resJson.put("status", "exception");
					resJson.put("state", 0);
					resJson.put("WEIBO_OPENID", qihuID);
					resJson.put("WEIBO_NAME", qhUserName);
					wrapper.onFinish(resJson.toJsonString());
				}
			}
		});
		Log.d("cocos2d-x debug info", "req url="+userUrl);
		// addRequest returns at once; the reply is handled later by the listener above.
		HttpCoreAsync.getInstance().addRequest(req);
	}
	
	
	public void getOrderId(String uid,String appId,String chID, final OrderIDListener orderIdListener)
	{	
		Log.d("cocos2d-x debug info", "uid="+uid+",appId="+appId+"chID"+chID);
		JsonBuilder jsonBuilder = new JsonBuilder();
		// Unlike authLogin, node, appID and chID go out as strings here, e.g. "2006", "101" and
		// "10004".
		jsonBuilder.put("node", "2006");
		jsonBuilder.put("appID", appId);
		jsonBuilder.put("coding", uid);
		jsonBuilder.put("chID", chID);
		
		HttpCoreRequest req = new HttpCoreRequest();
		req.setReqUrl(moneyUrl);
		req.setReqType(HttpCoreParam.ReqType.POST);
		req.setReqData(jsonBuilder.toJsonString().getBytes());
		req.setListener(new HttpCoreListener() {

			@Override
			public void onResponse(HttpCoreResponse response) {
				if(response.getResContent() == null)
				{
					Log.d("cocos2d-x debug info", "getOrderId onResonse getResContent == null");
				}else
				{
					String s = new String(response.getResContent());
					Log.i("cocos2d-x debug info", "response=" + s);
					try {
						JSONObject json = new JSONObject(s);
						int node = json.getInt("node");
						int status = json.getInt("status");
						// Only status 0 reaches the listener, with the order ID plus the ID and
						// token stored by the last authLogin; a null body, a non-zero status or a
						// parse error is only logged.
						if(status==0)
						{
							String orderID = json.getString("orderID");
							Log.d("cocos2d-x debug info", "getOrderId orderId="+orderID);
							orderIdListener.onGetOrder(orderID,qihuID,accesstoken);
						}else
						{
							Log.d("cocos2d-x debug info", "getOrderId parse status="+status);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d("cocos2d-x debug info", "getOrderId parse error JSONException");
					}
				}
				
			}
		});
		Log.d("cocos2d-x debug info", "req url="+moneyUrl+",request="+jsonBuilder.toJsonString());
		HttpCoreAsync.getInstance().addRequest(req);
	}
	
	private void AntiAddiction(final DispatcherWrapper wrapper)
	{
		try {
			JSONObject json = new JSONObject(wrapper.reqJson);
			final boolean isLandScape = json.getBoolean("isLandScape");
			final boolean isBgTransparent = json.getBoolean("isBgTransparent");
			
			// 防沉迷查询
			Bundle bundle = new Bundle();
			// Token and user ID are those stored by the last login, or empty strings before any
			// login.
			bundle.putString("access_token",accesstoken);
			bundle.putString("qihoo_user_id", qihuID);
			// Function code 11 is sent through Matrix.execute rather than invokeActivity.
			bundle.putInt("function_code", 11);

			Intent myintent = new Intent(wrapper.activity, ContainerActivity.class);
			myintent.putExtras(bundle);
			Matrix.execute(wrapper.activity, myintent,

			new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					Log.d("cocos2d-x debug info", "demo,anti-addiction query result = " + data);
					if (data != null) {
						String s = data.trim();
						try {
							// 返回的status：0：无用户信息 1：未成年，收益减半 2：成年用户

							if (!s.equals("")){
							JSONObject json = new JSONObject(data);
							int errno = json.getInt("error_code");
							if (errno == 0){
							JSONObject con = json.getJSONObject("content");
							JSONArray ret_json = con.getJSONArray("ret");
							int status = ret_json.getJSONObject(0).getInt("status");
							Log.d("cocos2d-x debug info", "" + status);
							// Status 0 opens the SDK registration screen (function code 10) and
							// sends no reply; 1 and 2 reply with the status number and a message.
							if (status == 0) {
								Log.d("cocos2d-x debug info", "无用户信息");
								Bundle bundle = new Bundle();
								bundle.putBoolean("screen_orientation", isLandScape);
								// 界面相关参数，登录界面背景是否透明。
								bundle.putBoolean("login_bg_transparent", isBgTransparent);
								bundle.putString("qihoo_user_id", qihuID);
								bundle.putInt("function_code", 10);
								Intent regIntent = new Intent(wrapper.activity, ContainerActivity.class);
								regIntent.putExtras(bundle);
								Matrix.invokeActivity(wrapper.activity, regIntent, new IDispatcherCallback(){
									@Override
									public void onFinished(String data) {
										// 注册结束，注册结果无须处理
										Log.d("cocos2d-x debug info", "注册结束");
									}
								});
							} else if (status == 1) {
								JsonBuilder resJson = new JsonBuilder();
								// The reply is tagged with the login node code, not the
								// anti-addiction code, so a caller sorting replies by node sees it
								// as a login result.
								resJson.put("node", LSProtocolConfigs.LS_FUNCTION_CODE_LOGIN);
								resJson.put("status", status);
								resJson.put("state", 0);
								resJson.put("resultStr", "未成年，收益将减半");

								wrapper.onFinish(resJson.toJsonString());
							} else if (status == 2) {
								JsonBuilder resJson = new JsonBuilder();
								resJson.put("node", LSProtocolConfigs.LS_FUNCTION_CODE_LOGIN);
								resJson.put("status", status);
								resJson.put("state", 0);
								resJson.put("resultStr", "您已成年，不受防沉迷限制");

								wrapper.onFinish(resJson.toJsonString());
							}
							}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
}
