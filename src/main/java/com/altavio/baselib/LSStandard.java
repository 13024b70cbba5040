package com.altavio.baselib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public abstract interface LSStandard {


	/**
	 * 初始化
	 * @param activity
	 * @param handler
	 * @param intent */
	public abstract void init(Activity activity,Handler handler,Intent intent);

	
	public abstract void execute(Activity activity,Handler handler,Intent intent);
	public abstract void invokeActivity(Activity activity,Handler handler,Intent intent);

	/**
	 * 销毁
	 * @param activity
	 * @param handler
	 * @param intent */
	public abstract void destroy(Activity activity,Handler handler,Intent intent);

}
