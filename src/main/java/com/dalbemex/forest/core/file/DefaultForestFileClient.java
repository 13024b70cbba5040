/*
 * Stores downloads under the directory set by setRootPath. The file is named by the server-sent
 * fileName and opened only if its canonical path stays inside that root. Otherwise null is
 * returned, so no data is written and the session closes as a failure.
 */
package com.dalbemex.forest.core.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DefaultForestFileClient extends AbstractForestFileClient {
	
	private String rootPath;

	@Override
	protected RandomAccessFile resolveResourceWriter(String fileUri, CoreFileInfo fileInfo) {
		String basePath = this.rootPath + File.separatorChar;
		String filePath = basePath + fileInfo.fileName;
		
		RandomAccessFile file = null;
		try {
			if (isWithinRoot(basePath, filePath)) {
				// Mode "rw" creates the file if it does not exist; an existing one is emptied.
				file = new RandomAccessFile(filePath, "rw");
				file.setLength(0);
			} else {
				System.err.println("File name " + fileInfo.fileName + " points outside the root path");
				file = null;
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
			file = null;
        }

		return file;
	}

	/**
	 * Canonical paths resolve ".." and links, so a name like "../x" fails. The trailing separator
	 * keeps root "/data/in" from accepting "/data/inbox/x".
	 */
	private static boolean isWithinRoot(String basePath, String filePath) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(filePath).getCanonicalPath().startsWith(base);
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

}
