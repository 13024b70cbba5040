/*
 * Static entry point that routes auth and posting to an implementation by type constant and keeps
 * the activity used for logout.
 */
package com.altavio.tweibo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TWeibo {
	/**
	 * Type codes accepted by auth and addWeibo; SINA has no case in either switch, so passing it
	 * does nothing.
	 */
	public static final int TS = 1;// tengxun
	public static final int SINA = 2;// xinlang
	public static final int QIHU = 3;// qihu
	public static final int SELF = 99;

	private static Activity activity;

	/**
	 * Also hands the activity to TSWeibo, which needs it for every stored-token lookup; call this
	 * before deleteWeibo.
	 */
	public static void setActivity(Activity activity) {
		TWeibo.activity = activity;
		TSWeibo.getInstance().setActivity(activity);
	}

	public static void auth(final Activity context, int weibotype,
			String game_appid, String game_uid, final WeiboCallback call) {
		switch (weibotype) {
		case TS:
			Log.i("cocos2d-x debug info", "TWeibo auth");
			TSWeibo.getInstance().auth(context, call, game_appid, game_uid);
			break;
		// QIHU only logs, and any unlisted type falls through the switch without effect.
		case QIHU:
			Log.i("cocos2d-x debug info", "TIHU auth");
			break;
		case SELF:
			Log.i("cocos2d-x debug info", "self auth");
			SelfWeibo.getInstance().auth(context, call, game_appid, game_uid);

			break;
		}
	}

	public static void addWeibo(Context context, String text, int weibotype) {
		switch (weibotype) {
		case TS:
			TSWeibo.getInstance().addWeibo(context, text);
			break;
		}
	}
	
	public static void deleteWeibo()
	{
		TSWeibo.getInstance().deleteWeibo(activity);
	}

}
