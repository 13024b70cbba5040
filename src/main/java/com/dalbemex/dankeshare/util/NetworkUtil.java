package com.dalbemex.dankeshare.util;

/**
 * Settings of the LAN multicast on which share circle servers announce themselves.
 */
public class NetworkUtil {
	public static final String LAN_MULTICAST_IP = "239.255.42.99";
	public static final int LAN_MULTICAST_PORT = 9998;
	public static final int LAN_MULTICAST_MAX_DATA_LENGTH = 256;
	/** Milliseconds between two announcements. */
	public static final int LAN_MULTICAST_INTERVAL = 2000;
}
