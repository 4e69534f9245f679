/*
 * Reads and writes one whole text file, by name, in the external storage directory, as UTF-8.
 */
package com.elnonex.commonlib.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A text file on external storage, read whole by init and written whole by close.
 */
public class StringFile {
	private final File file;

	public StringFile(String name) throws IOException {
		file = new File(Environment.getExternalStorageDirectory(), name);
	}

	/**
	 * The file's text, or null when there is none yet.
	 */
	public String init() throws IOException {
		if (!file.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096 bytes at a time until the end of the stream, so a file of any length is
			// collected whole.
			for (int n; (n = in.read(buffer)) != -1; ) {
				text.write(buffer, 0, n);
			}
			return text.toString("UTF-8");
		} finally {
			// The stream is closed whether reading succeeds or throws.
			in.close();
		}
	}

	public void close(String text) {
		try {
			// Opening replaces the file's earlier contents.
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write errors are only logged; the caller is not told.
			StackTraceLogger.getStackTraceString(e, "StringFile");
		}
	}
}
