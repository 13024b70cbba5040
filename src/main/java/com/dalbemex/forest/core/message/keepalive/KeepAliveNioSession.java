/*
 * Session contract for keep-alive handlers: the last send and receive timestamps, sending a
 * keep-alive, and timeout handling.
 */
package com.dalbemex.forest.core.message.keepalive;

public interface KeepAliveNioSession {
	
	long getLastMessageReceivedTime();
	
	long getLastMessageSentTime();
	
	void setLastMessageReceivedTime();
	
	void setLastMessageSentTime();
	
	void keepAlive();
	
	void onTimeout();
	
}
