/*
 * Client-side keep-alive handler that ignores received keep-alive messages entirely.
 */
package com.dalbemex.forest.core.message.keepalive;

public class DefaultClientKeepAliveHandler extends KeepAliveHandler{

	@Override
	public void onKeepAliveMessageReceived(KeepAliveNioSession nioSession) {
	}

}
