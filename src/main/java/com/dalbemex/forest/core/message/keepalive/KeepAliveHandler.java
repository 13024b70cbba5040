/*
 * Decides what an idle session needs. Subclasses react to incoming keep-alive messages, while
 * onIdle compares the session's last send and receive times against an interval and a timeout,
 * both in seconds.
 */
package com.dalbemex.forest.core.message.keepalive;

import com.dalbemex.forest.core.message.CoreMessageConsts;

public abstract class KeepAliveHandler {
	
	protected int requestInterval = CoreMessageConsts.DEFAULT_KEEP_ALIVE_INTERVAL;
	protected int requestTimeout = CoreMessageConsts.DEFAULT_SESSION_TIMEOUT_TIME;
	
	
	public abstract void onKeepAliveMessageReceived(KeepAliveNioSession nioSession);
	
	

	public void onIdle(KeepAliveNioSession nioSession) {
		long lastReceiveTime = nioSession.getLastMessageReceivedTime();
		long lastSentTime = nioSession.getLastMessageSentTime();
		long now = System.currentTimeMillis();
		// A send newer than the last receive means a reply is still awaited, so only the timeout
		// applies; for example, timeout 10, last sent 5000 and now 16000 give 11000 > 10000, and
		// onTimeout runs.
		if(lastReceiveTime < lastSentTime) {
			if(now - lastSentTime > requestTimeout * 1000) {
				System.err.println(Thread.currentThread().getId() + " NioSession timeout.");
				nioSession.onTimeout();
			}
		}else {
			// Otherwise a keep-alive goes out once nothing has arrived for longer than the
			// interval.
			if(now - lastReceiveTime > requestInterval * 1000) {
				nioSession.keepAlive();
			}
		}
	}
	
	
	//------------------------------------------------------------------------------------------
	//set the value of requestInterval
	//------------------------------------------------------------------------------------------
	public void setRequestInterval(int requestInterval) {
		this.requestInterval = requestInterval;
	}
	
	
	//------------------------------------------------------------------------------------------
	//set the value of requestTimeout
	//------------------------------------------------------------------------------------------
	public void setRequestTimeout(int requestTimeout) {
		// The value is in seconds; the product with 1000 is computed in int, so values above
		// 2147483 wrap negative.
		this.requestTimeout = requestTimeout;
	}
	
}
