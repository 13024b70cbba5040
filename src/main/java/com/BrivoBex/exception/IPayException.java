package com.BrivoBex.exception;

/**
 * 支付调用异常
 * 
 */

public class IPayException extends RuntimeException {
	/**
	 * 异常
	 * 
	 * @param msg
	 *            消息
	 * @param ex
	 *            异常对象
	 */
	public IPayException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
