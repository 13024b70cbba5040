/*
 * Server-side keep-alive handler that answers each received keep-alive by calling the session's
 * keepAlive.
 */
package com.dalbemex.forest.core.message.keepalive;

public class DefaultServerKeepAliveHandler extends KeepAliveHandler {

	@Override
	public void onKeepAliveMessageReceived(KeepAliveNioSession nioSession) {
		nioSession.keepAlive();
	}

}
