package com.dalbemex.forest.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MessageCodecUtil {
	
	//-----------------------------------------------------------------------------
	//judge whether specific object is byte array
	//-----------------------------------------------------------------------------
	public static boolean isByteArray(Object obj) {
		Class<?> clazz = obj.getClass();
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
				gzipOut.close();
			}
			byteArray = baos.toByteArray();
		}catch (Exception e) {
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
			
			ObjectInputStream ois = new ObjectInputStream(bis) {
				// Reads only classes of this library's packages, java.lang and java.util, and arrays
				// of them or of primitives; a stream naming any other class is refused.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName().replaceFirst("^\\[+L?", "");
					if (name.length() > 1 && !name.startsWith("java.lang.") && !name.startsWith("java.util.")
							&& !name.startsWith("com.dalbemex.")) {
						throw new InvalidClassException(desc.getName(), "Class is not allowed in a message");
					}
					return super.resolveClass(desc);
				}
			};
			Object obj = ois.readObject();
			return obj;
		}catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return null;
	}

}
