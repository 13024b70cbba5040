/*
 * Callbacks a client user implements to learn of session open and close, incoming user messages
 * and failed connects.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.message.UserMessage;

public interface ForestMessageClientEvents {
	public void onSessionOpened(NioSession session);

	public void onSessionClosed(NioSession session);

	public void onMessageReceived(UserMessage fromMsg);

	public void onConnectFailed();
}
