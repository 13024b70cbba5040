/*
 * Client connection states, each pairing the type label "ClientStatus", shared by all four, with a
 * lowercase value label, read through typeText and valueText.
 */
package com.dalbemex.dankeshare.data.enums;

public enum ClientStatus {
	UNCONNECTED("ClientStatus", "unconnected"), // 客户端未连接到服务器
	CONNECTED("ClientStatus", "connected"), // 客户端已经连接到服务器
	JOINED("ClientStatus", "joined"), // 客户端成功地加入共享圈
	REJECTED("ClientStatus", "rejected"); // 被拒绝进入共享圈

	private String typeText;
	private String valueText;

	private ClientStatus(String typeText, String valueText) {
		this.typeText = typeText;
		this.valueText = valueText;
	}

	public String typeText() {
		return this.typeText;
	}
	public String valueText() {
		return this.valueText;
	}
}
