/*
 * Contract for a client that downloads one file per call from a file server and reports each stage
 * to a listener.
 */
package com.dalbemex.forest.core.file;

public interface ForestFileClient {
	
	public interface ClientListener {
		
		/**
		 * The return value decides the transfer: true requests the content, false declines it.
		 */
		public boolean onAcknowledged(CoreFileInfo fileInfo);
		
		public void onCompleted(CoreFileInfo fileInfo);
		
		public void onFailed(CoreFileInfo fileInfo);
		
		public void onTerminated(CoreFileInfo fileInfo);
		
		public void onTransfering(CoreFileInfo fileInfo, int progress);
		
	}

	public void download(String addr, int port, String fileUri);
	
	public boolean isDownloading();

}
