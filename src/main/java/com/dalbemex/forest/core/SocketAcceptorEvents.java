package com.dalbemex.forest.core;

/**
 * Event handler for acceptor.
 *
 */
public interface SocketAcceptorEvents {
	/**
	 * The acceptor posts every callback to the shared executor, never calling them on its own
	 * thread.
	 */
	void onStartFailed();
	void onStarted();
	void onStopped();
}
