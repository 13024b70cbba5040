/*
 * Pairs each server message type with its wire code, 201 to 209, and its name text; apart from
 * UNKNOWN's 0xFF the codes don't overlap the client ones, so DATA_PACKET is 209 here but 109
 * there.
 */
package com.dalbemex.dankeshare.data.enums;

/**
 * Message types a share circle server sends to its clients.
 */
public enum ShareCircleServerMessageType {
	ACCEPT_REGISTER("ACCEPT_REGISTER", 201),
	RETURN_SHARE_CIRCLE_INFO("RETURN_SHARE_CIRCLE_INFO", 202),
	ACCEPT_JOIN("ACCEPT_JOIN", 203),
	REJECT_JOIN("REJECT_JOIN", 204),
	CLIENT_JOINED("CLIENT_JOINED", 205),
	CLIENT_EXITED("CLIENT_EXITED", 206),
	SERVER_EXITED("SERVER_EXITED", 207),
	KICK_OFF("KICK_OFF", 208),
	DATA_PACKET("DATA_PACKET", 209),
	UNKNOWN("UNKNOWN", 0xFF);

	private int intValue = 0;
	private String valueText;
	private ShareCircleServerMessageType(String valueText, int intVal){
		this.intValue = intVal;
		this.valueText = valueText;
	}

	/**
	 * A linear scan; for example 205 gives CLIENT_JOINED and 104 gives UNKNOWN instead of null.
	 */
	public static ShareCircleServerMessageType parseFromInt(int intValue){
		for(ShareCircleServerMessageType type : ShareCircleServerMessageType.values()){
			if(type.intValue() == intValue){
				return type;
			}
		}
		return ShareCircleServerMessageType.UNKNOWN;
	}
	public int intValue(){
		return intValue;
	}
	public String valueText(){
		return valueText;
	}
}
