/*
 * Holds one message's core type and its payload, which the codec fills with a UserMessage, a byte
 * array, a deserialized object or null.
 */
package com.dalbemex.forest.core.message;

import java.io.Serializable;

public class CoreMessage implements Serializable {
	private static final long serialVersionUID = 89641938485516364L;

	private CoreMessageType type;
	private Object data;
	public CoreMessage(CoreMessageType type, Object o){
		this.type = type;
		this.data = o;
	}
	public Object getMessageData(){
		return data;
	}
	public CoreMessageType getType(){
		return type;
	}
}
