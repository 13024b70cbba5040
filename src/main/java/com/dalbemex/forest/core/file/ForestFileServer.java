/*
 * Contract for a file server that starts and stops. One listener covers its lifecycle, and another
 * covers each transfer's progress and outcome.
 */
package com.dalbemex.forest.core.file;

import java.io.RandomAccessFile;

public interface ForestFileServer {
	
	public interface LifecycleListener {
		
		public void onStarted();
		
		public void onStartFailed();
		
		public void onStopped();
		
	}
	
	public interface ServerListener {
		
		public void onCompleted(CoreFileInfo fileInfo, RandomAccessFile file);
		
		public void onFailed(CoreFileInfo fileInfo, RandomAccessFile file);
		
		public void onTerminated(CoreFileInfo fileInfo);
		
		/**
		 * progress is the percent of the file length sent so far.
		 */
		public void onTransfering(CoreFileInfo fileInfo, RandomAccessFile file, int progress);
		
	}
	
	public boolean isRunning();

	public void start();

	public void stop();

}
