/*
 * Share circle joined over Wi-Fi Direct: the constructor fixes the type to WIFIDIRECT, and the
 * record adds the peer device, which is null after deserialization.
 */
package com.dalbemex.dankeshare.data;

import android.net.wifi.p2p.WifiP2pDevice;

import com.dalbemex.dankeshare.data.enums.ShareCircleType;

public class WifiDirectShareCircleInfo extends ShareCircleInfo {
    private static final long serialVersionUID = 8711617431802107747L;
    //  WiFi Direct特有的WifiP2pDevice; not serializable, so it is not serialized
    public transient WifiP2pDevice device = null;

	public WifiDirectShareCircleInfo(String name, ShareCircleAppInfo appInfo) {
		super(name, ShareCircleType.WIFIDIRECT, appInfo);
	}
}
