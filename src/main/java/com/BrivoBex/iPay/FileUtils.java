/*
 * Copies an input stream into a file, closing both streams even when copying fails.
 */
package com.BrivoBex.iPay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * 将输入流拷贝到文件，完成后关闭两端
	 */
	public static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[Env.BUFFER];
			int read;
			// Only the count actually read is written, since the last chunk may be short.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
