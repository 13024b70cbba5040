/*
 * Pairs each client message type with its wire code, 101 to 109, and its name text, and maps a
 * received code back to its type.
 */
package com.dalbemex.dankeshare.data.enums;

/**
 * Message types a share circle client sends to the server.
 */
public enum ShareCircleClientMessageType {
	REGISTER_CLIENT("REGISTER_CLIENT", 101),
	QUERY_SHARE_CIRCLE_INFO("QUERY_SHARE_CIRCLE_INFO", 102),
	REQUEST_ENTER("REQUEST_ENTER", 103),
	REQUEST_SYNCHRONIZE("REQUEST_SYNCHRONIZE", 104),
	EXIT_SHARE_CIRCLE("EXIT_SHARE_CIRCLE", 105),
	GET_ALL_CLIENTS("GET_ALL_CLIENTS", 106),
	AUTO_DISTRIBUTE_DATA("AUTO_DISTRIBUTE_DATA", 107),
	DISTRIBUTE_DATA_TO_OTHERS("DISTRIBUTE_DATA_TO_OTHERS", 108),
	DATA_PACKET("DATA_PACKET", 109),
	UNKNOWN("UNKNOWN", 0xFF);

	private int intValue = 0;
	private String valueText;
	private ShareCircleClientMessageType(String valueText, int intVal){
		this.intValue = intVal;
		this.valueText = valueText;
	}

	/**
	 * Scans the constants in order; a code no constant carries, such as the server code 203,
	 * yields UNKNOWN, so callers never get null.
	 */
	public static ShareCircleClientMessageType parseFromInt(int intValue){
		for(ShareCircleClientMessageType type : ShareCircleClientMessageType.values()){
			if(type.intValue() == intValue){
				return type;
			}
		}
		return ShareCircleClientMessageType.UNKNOWN;
	}
	public int intValue(){
		return intValue;
	}
	public String valueText(){
		return valueText;
	}
}
