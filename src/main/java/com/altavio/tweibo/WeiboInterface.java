/*
 * Operations a Weibo implementation provides: authorize against a game account, post text, log
 * out.
 */
package com.altavio.tweibo;

import android.app.Activity;
import android.content.Context;

public interface WeiboInterface {
	void auth(Activity context, WeiboCallback call,String gameAppID, String gameUID);
	void addWeibo(Context context, String data);
	void deleteWeibo(Context context);
}
