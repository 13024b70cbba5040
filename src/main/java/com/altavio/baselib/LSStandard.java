package com.altavio.baselib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public abstract interface LSStandard {


	/**
	 * 初始化
	 * @param lsApplication
	 * @param context
	 * @param intent */
	public abstract void init(Activity lsApplication,Handler context,Intent intent);

	
	public abstract void execute(Activity lsApplication,Handler context,Intent intent);
	public abstract void invokeActivity(Activity lsApplication,Handler context,Intent intent);

	/**
	 * 销毁
	 * @param lsApplication
	 * @param context
	 * @param intent */
	public abstract void destroy(Activity lsApplication,Handler context,Intent intent);

}
