/*
 * Receives a new order ID along with the stored login ID and token.
 */
package com.BrivoBex.dispatch;

public interface OrderIDListener {
	public void onGetOrder(String orderID,String qihuID,String token);
}
