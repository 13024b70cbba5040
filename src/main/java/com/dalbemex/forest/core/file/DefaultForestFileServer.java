package com.dalbemex.forest.core.file;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Serves files registered by URI. Readers are opened once per file info and cached for later
 * requests until a transfer closes them.
 */
public class DefaultForestFileServer extends AbstractForestFileServer {
	
	private ConcurrentMap<String, CoreFileInfo> resourceMapping = new ConcurrentHashMap<String, CoreFileInfo>();
	private ConcurrentMap<CoreFileInfo, RandomAccessFile> readerMapping = new ConcurrentHashMap<CoreFileInfo, RandomAccessFile>();
	
	public void addMapping(String resourceUri, CoreFileInfo fileInfo) {
		
		resourceMapping.put(resourceUri, fileInfo);
	}
	
	/**
	 * The cached reader is removed first, because finding it needs the file info from the mapping.
	 */
	public void removeMapping(String resourceUri) {
		
		CoreFileInfo fileInfo = resourceMapping.get(resourceUri);
		if (fileInfo != null) {
			readerMapping.remove(fileInfo);
		}
		
		resourceMapping.remove(resourceUri);
	}

	@Override
	protected CoreFileInfo resolveResourceInfo(String resourceIdentification) {
		return resourceMapping.get(resourceIdentification);
	}

	/**
	 * Synchronized so two sessions asking for the same file at once do not both open and cache a
	 * reader.
	 */
	@Override
	protected synchronized RandomAccessFile resolveResourceReader(CoreFileInfo fileInfo) {
		// The concurrent map takes no null key, so an unknown resource has no cached reader.
		RandomAccessFile file = fileInfo == null ? null : readerMapping.get(fileInfo);
		
		// A transfer closes its reader when it ends, so a closed one is opened again.
		if (file == null || !file.getChannel().isOpen()) {
			file = null;
			if (fileInfo != null) {
				try {
					// pathName is opened as the full path, and fileName is not used here.
					file = new RandomAccessFile(fileInfo.pathName, "r");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					System.out.println("Fail to open file: " + fileInfo.toString() + ": " + e.getMessage());
				}
				
				if (file != null) {
					readerMapping.put(fileInfo, file);
				}
			} else {
				System.out.println("Fail to open file because none of file info is input");
			}
		}
		
		return file;
	}
	
	
}
