/*
 * Callbacks a server user implements for session open and close, user messages delivered on the
 * worker thread, and server start, stop and start failure.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.message.UserMessage;

public interface ForestMessageServerEvents {
	public void onSessionOpened(NioSession session);

	public void onSessionClosed(NioSession session);

	public void onMessageReceived(UserMessage fromMsg);

	public void onServerStarted();

	public void onServerStoped();

	public void onServerStartFailed();
}
