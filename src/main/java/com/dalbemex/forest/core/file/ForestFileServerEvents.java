/*
 * Callbacks around sending one file: before, during with progress, on failure and after. They take
 * a File where the server listener takes a RandomAccessFile.
 */
package com.dalbemex.forest.core.file;

import java.io.File;

public interface ForestFileServerEvents {
	
	public void beforeSending(CoreFileInfo fileInfo, File file);
	
	public void onSending(CoreFileInfo fileInfo, File file, int progress);
	
	public void onFailed(CoreFileInfo fileInfo, File file);
	
	public void afterSending(CoreFileInfo fileInfo, File file);

}
