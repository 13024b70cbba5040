/*
 * Declares the Wi-Fi hotspot control: building a configuration, saving and restoring Wi-Fi state,
 * opening and closing the hotspot with result callbacks, and reporting its IP.
 */
package com.dalbemex.dankeshare;

import android.net.wifi.WifiConfiguration;

public interface WifiApManager {
    public WifiConfiguration createWifiApConfig(String SSID, String password);

    public void saveWifiState();

    public void restoreWifiState(OperationResult operationResult);

    public String getApLocalIp();

    public void openWifiAp(WifiConfiguration conf, OperationResult operationResult);

    public void closeWifiAp(OperationResult operationResult);
}
