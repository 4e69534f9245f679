package com.elnonex.commonlib.utils;

import android.util.Log;

import org.acra.ACRA;

public class Acra {

	/**
	 * Hands the text to ACRA's error reporter; before ACRA.init it is only logged.
	 */
	public static void trackReport(String text) {
		try {
			ACRA.getErrorReporter().handleSilentException(new Exception(text));
		} catch (IllegalStateException notInitialised) {
			Log.w("Acra", "ACRA not initialised: " + text);
		}
	}
}
