/*
 * Contract for a command that can be performed, cancelled with a completion callback, and queried.
 */
package com.dalbemex.dankeshare.service;

interface ShareCircleServiceCommand {
	
	public static interface CancelCommandCallback {
		public void onCancelled ();
	}

	void perform();

	void cancel(CancelCommandCallback callback);
	
	ShareCircleServiceCommandType commandType();
	
	ShareCircleServiceCommandStatus status();
}
