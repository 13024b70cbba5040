/*
 * Describes one served file: its name, path and byte length. It is serializable so it can travel
 * inside an ACK_OK message. The server opens pathName, the client stores under fileName, and
 * length is the divisor for progress percents.
 */
package com.dalbemex.forest.core.file;

import java.io.Serializable;
import java.util.Objects;

public class CoreFileInfo implements Serializable {
	
	private static final long serialVersionUID = 8848062868632412978L;

	public String fileName;
	
	public String pathName;
	
	public long length;

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (obj == this) {
		} else if (obj == null || !(obj instanceof CoreFileInfo)) {
			result = false;
		} else {
			CoreFileInfo tmp = (CoreFileInfo) obj;
			
			// Equal only when name, path and length all match, with name and path compared by
			// string equality.
			if (this.fileName.equals(tmp.fileName)
					&& this.pathName.equals(tmp.pathName)
					&& this.length == tmp.length) {
			} else {
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Matches equals, so equal infos find the same map entry.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fileName, pathName, length);
	}

	@Override
	public String toString() {
		// Used in log lines; path "/srv" and name "a.txt" give "/srv/a.txt".
		return this.pathName + "/" + this.fileName;
	}
}
