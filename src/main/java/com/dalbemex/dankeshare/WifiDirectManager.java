package com.dalbemex.dankeshare;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Contract for Wi-Fi Direct discovery and connection, handed in by the library's caller.
 */
public interface WifiDirectManager {
	/**
	 * True when Wi-Fi Direct can be used on this device.
	 */
	boolean check();

	void setPeerListListener(WifiP2pManager.PeerListListener listener);

	void discoverPeers();

	void setConnectionInfoListener(WifiP2pManager.ConnectionInfoListener listener);

	void connect(WifiP2pDevice device, WifiDirectConnectCallback callback);
}
