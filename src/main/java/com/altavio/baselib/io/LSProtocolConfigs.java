/*
 * Integer function codes carried in a request's node field, plus status values; LSDispatch routes
 * only the login, exit and pay codes and reports any other code as unhandled.
 */
package com.altavio.baselib.io;

/**
 * 配置的一些固定变量信息
 */
public class LSProtocolConfigs {
	public static final int LS_FUNCTION_CODE_UNKOWN = 0;
	public static final int LS_FUNCTION_CODE_INIT = 1000;
	public static final int LS_FUNCTION_CODE_LOGIN = 1001;
	public static final int LS_FUNCTION_CODE_SWITCHACCOUNT = 1002; //切换账号
	public static final int LS_FUNCTION_CODE_EXIT  = 1003;//退出
	public static final int LS_FUNCTION_CODE_ANTIADDICTION = 1004;  //防沉迷系统
	public static final int LS_FUNCTION_CODE_PAY = 2002; //支付结果上报
			
	

	
	public static final int LS_FUNCTION_STATUS_OK = 0;
	public static final int LS_FUNCTION_STATUS_ERROR = 1;
	
}
