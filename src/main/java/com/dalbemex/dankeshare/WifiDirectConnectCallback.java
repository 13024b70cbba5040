/*
 * Callback that reports only whether a Wi-Fi Direct connect request succeeded or failed.
 */
package com.dalbemex.dankeshare;

public interface WifiDirectConnectCallback {
	void onSuccess();

	void onFailure();
}
