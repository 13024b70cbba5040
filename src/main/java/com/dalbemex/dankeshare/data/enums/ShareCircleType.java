package com.dalbemex.dankeshare.data.enums;

/**
 * How a share circle is carried; AUTO leaves the choice to the system.
 */
public enum ShareCircleType {
	WIFIAP, 		// WiFi AP方式
	WIFIDIRECT, 	// WiFi Direct方式
	WIFILAN, 		// WiFi LAN方式
	AUTO			// 系统自主决定共享圈的方式
}
