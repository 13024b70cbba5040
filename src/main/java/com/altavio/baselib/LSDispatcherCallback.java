/*
 * Single-method callback that receives a response string when a dispatched operation finishes.
 */
package com.altavio.baselib;

public interface LSDispatcherCallback {

	public void onFinish(String response);
}
