package com.elnonex.commonlib.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A text file on external storage, read whole by init and written whole by close.
 */
public class StringFile {
	private final File file;

	public StringFile(String name) throws IOException {
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			throw new IOException("no storage for " + name);
		}
		file = new File(dir, name);
	}

	/**
	 * The file's text, or null when there is none yet.
	 */
	public String init() throws IOException {
		if (!file.exists()) {
			return null;
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public void close(String text) {
		try {
			Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			StackTraceLogger.getStackTraceString(e, "StringFile");
		}
	}
}
