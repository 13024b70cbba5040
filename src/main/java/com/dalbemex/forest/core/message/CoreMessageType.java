/*
 * Lists the core message kinds and the int code each has on the wire, and maps a received int code
 * back to its constant.
 */
package com.dalbemex.forest.core.message;

public enum CoreMessageType{
	KEEP_ALIVE_MESSAGE("KEEP_ALIVE_MESSAGE", 1),
	USER_MESSAGE("USER_MESSAGE", 2),
	SEND_FILE_INFO("SEND_FILE_INFO", 11), 
	READY_TO_RECEIVE_FILE("READY_TO_RECEIVE_FILE",12), 
	SEND_FILE_CONTENT("SEND_FILE_CONTENT", 13), 
	KEEP_SENDING_FILE_CONTENT("KEEP_SENDING_FILE_CONTENT", 14), 
	FILE_SENDING_END("FILE_SENDING_END", 15),
	FILE_RECEIVED("FILE_RECEIVED", 16),
	UNKNOWN("UNKNOWN", 0xFF);
	
	private int intValue = 0;
	private String valueText;
	private CoreMessageType(String valueText, int intVal){
		this.intValue = intVal;
		this.valueText = valueText;
	}
	
	public static CoreMessageType parseFromInt(int intValue){
		// Linear scan over all constants; any int with no match, including 0xFF itself, yields
		// UNKNOWN.
		for(CoreMessageType type : CoreMessageType.values()){
			if(type.intValue() == intValue){
				return type;
			}
		}
		return CoreMessageType.UNKNOWN;
	}
	public int intValue(){
		return intValue;
	}
	public String valueText(){
		return valueText;
	}
}
