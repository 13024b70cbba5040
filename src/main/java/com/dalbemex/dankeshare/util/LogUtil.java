/*
 * Builds the log line for each direction of message traffic, naming the message type and, on the
 * server side, the peer; it returns text and writes no log itself.
 */
package com.dalbemex.dankeshare.util;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.enums.ShareCircleClientMessageType;
import com.dalbemex.dankeshare.data.enums.ShareCircleServerMessageType;
import com.dalbemex.forest.core.message.UserMessage;

/**
 * Log tag and one-line descriptions of the messages a share circle exchanges.
 */
public class LogUtil {
	public static final String LOG_TAG = "dankeshare";

	public static String logClientMessageReceived(UserMessage message, ClientInfo sender) {
		// The type comes from parseFromInt, so an unknown code prints as UNKNOWN; a client message
		// of type 103 prints as "Server received REQUEST_ENTER from " followed by the sender's
		// ip(name).
		return "Server received " + ShareCircleClientMessageType.parseFromInt(message.messageType).valueText()
				+ " from " + describe(sender);
	}

	public static String logClientMessageSend(UserMessage message) {
		return "Client sends " + ShareCircleClientMessageType.parseFromInt(message.messageType).valueText();
	}

	public static String logServerMessageReceived(UserMessage message) {
		return "Client received " + ShareCircleServerMessageType.parseFromInt(message.messageType).valueText();
	}

	public static String logServerMessageSend(UserMessage message, ClientInfo receiver) {
		return "Server sends " + ShareCircleServerMessageType.parseFromInt(message.messageType).valueText()
				+ " to " + describe(receiver);
	}

	/**
	 * A null client prints as "unknown client" instead of failing.
	 */
	private static String describe(ClientInfo info) {
		return info == null ? "unknown client" : info.ip + "(" + info.name + ")";
	}
}
