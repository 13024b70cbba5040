package com.BrivoBex.iPay;

import android.app.Activity;

import com.altavio.baselib.LSDispatcherCallback;

public interface LSStandard {
	/**
	 * 初始化参数，初始化相关参数需要特别设定
	 * 
	 * 在使用Native进行支付的时候需要指定此次initParam以用来传递必要的支付参数
	 * 
	 * @param activity
	 *            从哪个activity中初始化，以便获取其内里的running的application的context
	 *            对象以及Native与Java的交互
	 * @param jsonInitParam
	 *            通过jsonObject方式提供，由Java语言访问之
	 */
	public abstract void init(Activity activity, String jsonInitParam, LSDispatcherCallback back);

	/**
	 * 销毁相关的支付实现
	 * 
	 * @param activity
	 */
	public abstract void destroy(Activity activity);
	
	/**
	 * 激活特定的某个支付的Activity，供支付成功与失败回调
	 * @param activity
	 */
	public abstract void invokeActivity(Activity activity, String invokeParam, LSDispatcherCallback back);
	/**
	 * 用于执行Js脚本以及计费声明的回调
	 */
	public abstract void execute(Activity activity, String executeParam, LSDispatcherCallback back);
}
