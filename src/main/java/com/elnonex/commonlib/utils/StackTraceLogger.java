/*
 * Turns a throwable into its full stack trace text, also writing it to the Android error log.
 */
package com.elnonex.commonlib.utils;

import android.util.Log;

public class StackTraceLogger {

	/**
	 * Logs the whole stack trace of t under tag and returns it.
	 */
	public static String getStackTraceString(Throwable t, String tag) {
		String trace = Log.getStackTraceString(t);
		Log.e(tag, trace);
		return trace;
	}
}
