/*
 * Converts objects to and from bytes with Java serialization, optionally wrapped in GZIP. Both
 * directions print exceptions to standard error and return null on failure. Callers must therefore
 * use the same compress flag in both directions and check for null.
 */
package com.dalbemex.forest.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MessageCodecUtil {
	
	//-----------------------------------------------------------------------------
	//judge whether specific object is byte array
	//-----------------------------------------------------------------------------
	public static boolean isByteArray(Object obj) {
		Class<?> clazz = obj.getClass();
    	// True only for byte[]: the primitive byte class is assignable only to itself, so Byte[]
    	// and Object[] give false; a null argument throws NullPointerException.
    	return clazz.isArray() && clazz.getComponentType().isAssignableFrom(byte.class);
	}
	
	
	//-----------------------------------------------------------------------------
	//convert object to byte array
	//-----------------------------------------------------------------------------
	public static byte[] objectToByteArray(Object obj, boolean compress) {
		byte[] byteArray = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzipOut = null;
			BufferedOutputStream bos = null;
			if(compress) {
				gzipOut = new GZIPOutputStream(baos);
				bos = new BufferedOutputStream(gzipOut);
			}else {
				bos = new BufferedOutputStream(baos);
			}
			
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			bos.flush();
			if(compress) {
				// Closing the GZIP stream writes its trailer, without which the array would hold
				// incomplete GZIP data; ByteArrayOutputStream still allows toByteArray after being
				// closed.
				gzipOut.close();
			}
			byteArray = baos.toByteArray();
		}catch (Exception e) {
			// A non-serializable object ends here, and the method returns null.
			e.printStackTrace(System.err);
		}
		return byteArray;
	}
	
	
	//-----------------------------------------------------------------------------
	//convert byte array to object
	//-----------------------------------------------------------------------------
	public static Object byteArrayToObject(byte[] byteArray, boolean compress){
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
			GZIPInputStream gzipIn = null;
			BufferedInputStream bis = null;
			if(compress) {
				gzipIn = new GZIPInputStream(bais);
				bis = new BufferedInputStream(gzipIn);
			}else {
				bis = new BufferedInputStream(bais);
			}
			
			ObjectInputStream ois = new ObjectInputStream(bis);
			// A mismatched compress flag fails on the stream header and also returns null, which
			// cannot be told apart from a serialized null.
			Object obj = ois.readObject();
			return obj;
		}catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return null;
	}

}
