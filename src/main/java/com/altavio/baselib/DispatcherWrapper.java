/*
 * Carries one dispatch request: the caller's activity, request JSON, handler and code go in, and
 * onFinish sends the wrapper itself to that handler with the response filled in.
 */
package com.altavio.baselib;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class DispatcherWrapper {
	public String reqJson = null;
	public String respJson = null;
	public Handler handler = null;
	public int what = 0;
	public Activity activity = null;
	public LSDispatcherCallback back = null;
	
	public DispatcherWrapper(Activity a,int _which,String _request,Handler h,LSDispatcherCallback _back){
		handler = h;
		back = _back;
		what = _which;
		reqJson = _request;
		activity = a;
	}
	
	public void onFinish(String _respone){
		respJson = _respone;
		 // The receiver gets this wrapper as msg.obj, with msg.what set to the code given to the
		 // constructor.
		 Message msg=Message.obtain(handler, what,this);

		 handler.sendMessage(msg);
	}
	

}
