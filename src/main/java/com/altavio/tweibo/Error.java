/*
 * Integer result codes: zero means success, and one through five name failure kinds such as bad
 * parameters, rate limits or failed authentication.
 */
package com.altavio.tweibo;

public class Error {
	   /** 分享认证失败 */
    public static final int RET_AUTH_FAILED = 3;
    
    /**请求参数错误  */
    public static final int RET_PARAMETER_ERROR = 1;
  
    /** 发送失败，小喇叭处理 */
    public static final int RET_SEVER_INNER_ERROR=4;
    /**用户计次、计时  */
    public static final int RET_LIMITED_FREQUENCY=2;
    /**成功  */
    public static final int RET_SUCCESS=0;
    /**用户和会话的错误  */
    public static final int RET_USER_ERROR=5;
}
