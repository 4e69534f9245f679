/*
 * Writes debug messages to the Android log under the tag "L"; the second form formats them first
 * with String.format.
 */
package com.elnonex.commonlib.utils;

import android.util.Log;

/**
 * Short debug logging.
 */
public class L {
	private static final String TAG = "L";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String format, Object[] args) {
		Log.d(TAG, String.format(format, args));
	}
}
