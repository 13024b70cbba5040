package com.dalbemex.forest.core.file;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Serves files registered by URI. Each request gets its own reader.
 */
public class DefaultForestFileServer extends AbstractForestFileServer {
	
	private ConcurrentMap<String, CoreFileInfo> resourceMapping = new ConcurrentHashMap<String, CoreFileInfo>();
	
	public void addMapping(String resourceUri, CoreFileInfo fileInfo) {
		
		resourceMapping.put(resourceUri, fileInfo);
	}
	
	public void removeMapping(String resourceUri) {
		
		resourceMapping.remove(resourceUri);
	}

	@Override
	protected CoreFileInfo resolveResourceInfo(String resourceIdentification) {
		return resourceMapping.get(resourceIdentification);
	}

	/**
	 * Each transfer reads from and then closes its own reader, so every request opens a new one.
	 */
	@Override
	protected RandomAccessFile resolveResourceReader(CoreFileInfo fileInfo) {
		RandomAccessFile file = null;
		if (fileInfo != null) {
			try {
				// pathName is opened as the full path, and fileName is not used here.
				file = new RandomAccessFile(fileInfo.pathName, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.out.println("Fail to open file: " + fileInfo.toString() + ": " + e.getMessage());
			}
		} else {
			System.out.println("Fail to open file because none of file info is input");
		}
		
		return file;
	}
	
	
}
