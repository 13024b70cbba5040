/*
 * JSON field names for dispatcher requests and replies: product and channel info, the current
 * user, and per-request fields. LSDispatch reads the function code from the node key, and
 * SelfWeibo's server replies use the same node, status and state names.
 */
package com.altavio.baselib.io;

public class LSProtocolKeys {
	
	
	
	
	

	/*基础信息*/
	public static final String LS_FUNCTION_PRODUCTID="PRODUCTID";   //产品ID
	public static final String LS_FUNCTION_CHANNELID="CHANNELID";  //渠道Id
	public static final String LS_FUNCTION_APPNAME="APPNAME";  //当前应用Id
	/*用户信息*/
	public static final String LS_FUNCTION_PAY_UID="PAY_UID"; //当前登录用户
	public static final String LS_FUNCTION_USERNAME="USERNAME"; //当前登录用户

	
	
	
	

	public static final String LS_FUNCTION_CODE="node";//唯一标识存在
	public static final String LS_FUNCTIONI_STATUS="status";
	public static final String LS_FUNCTIONI_ORDER="order";
	public static final String LS_FUNCTION_STATE="state";
	public static final String LS_FUNCTION_MONEY="money";
	public static final String LS_FUNCTION_GOOD_ID="goodID";
	public static final String LS_FUNCTION_GOOD_SIZE="size";
	public static final String LS_FUNCTION_GOOD_TOTAL ="total";

}
