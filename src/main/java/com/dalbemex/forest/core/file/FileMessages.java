/*
 * Builds the user messages of the file protocol. Each factory sets a type code and a payload and
 * ignores its session argument. The client sends REQ with a resource name. The server replies
 * ACK_OK with a CoreFileInfo or ACK_NONE with a text. The client then sends TRANS true to receive
 * or false to decline.
 */
package com.dalbemex.forest.core.file;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.message.UserMessage;

public class FileMessages {
	
	/**
	 * Both sides compare these codes by value, so each must stay distinct and identical on client
	 * and server.
	 */
	public static final int REQ = 10;
	public static final int ACK_OK = 20;
	public static final int ACK_NONE = 30;
	public static final int TRANS = 40;
	
	public static UserMessage newAckNoneMessage(NioSession session, String messageData) {
		UserMessage message = new UserMessage();
		message.messageType = FileMessages.ACK_NONE;
		message.messageData = messageData;
		
		return message;
	}
	
	public static UserMessage newAckOkMessage(NioSession session, CoreFileInfo messageData) {
		UserMessage message = new UserMessage();
		message.messageType = FileMessages.ACK_OK;
		message.messageData = messageData;
		
		return message;
	}
	
	public static UserMessage newRequestMessage(NioSession session, String messageData) {
		UserMessage message = new UserMessage();
		message.messageType = FileMessages.REQ;
		message.messageData = messageData;

		return message;
	}
	
	public static UserMessage newTransMessage(NioSession session, boolean messageData) {
		UserMessage message = new UserMessage();
		message.messageType = FileMessages.TRANS;
		message.messageData = messageData;

		return message;
	}

}
