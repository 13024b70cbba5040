/*
 * Share circle joined through a Wi-Fi access point: the constructor fixes the type to WIFIAP, and
 * the record adds the scan result to connect to and its password.
 */
package com.dalbemex.dankeshare.data;

import android.net.wifi.ScanResult;

import com.dalbemex.dankeshare.data.enums.ShareCircleType;

public class WifiApShareCircleInfo extends ShareCircleInfo {
    private static final long serialVersionUID = -1204510835699430919L;

    // WiFi AP共享圈特有的ScanResult; not serializable, so it is not serialized
    public transient ScanResult scanResult = null;
    // 连接密码
    public String shareKey=null;

    public WifiApShareCircleInfo(String name, ShareCircleAppInfo appInfo) {
        super(name, ShareCircleType.WIFIAP, appInfo);
    }
}
