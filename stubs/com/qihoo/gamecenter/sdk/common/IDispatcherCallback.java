/*
 * Stand-in for the 360 game SDK's callback (see com.qihoopay.insdk.matrix.Matrix).
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
