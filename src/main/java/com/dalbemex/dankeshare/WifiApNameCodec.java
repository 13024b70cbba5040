/*
 * Declares conversion between a Wi-Fi hotspot name and share circle information, in both
 * directions, using ShareCircleAppInfo as context.
 */
package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.WifiApShareCircleInfo;

public interface WifiApNameCodec {
    public WifiApShareCircleInfo encodeWifiApName(String SSID, ShareCircleAppInfo shareCircleInfo);

    public WifiApShareCircleInfo decodeWifiApName(String inputName, ShareCircleAppInfo shareCircleInfo);
}
