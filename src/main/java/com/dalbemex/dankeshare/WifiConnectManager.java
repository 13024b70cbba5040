/*
 * Declares Wi-Fi station operations: saving and restoring Wi-Fi state, scanning for access points,
 * checking the link, and connecting to a scanned access point.
 */
package com.dalbemex.dankeshare;

import android.net.wifi.ScanResult;

public interface WifiConnectManager {
	void saveWifiState();

	void searchWifiAp();

	boolean isWifiConnected();

	interface WifiConnectResult {
		void onConnectFailed(String message);

		void onConnectSuccess(String apSSID, String serverIP, String clientIP);
	}

	void connectWifi(ScanResult scanResult, String apLoginPwd, WifiConnectResult result);

	void restoreWifiState(OperationResult result);
}
