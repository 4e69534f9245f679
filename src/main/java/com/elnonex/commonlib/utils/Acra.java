/*
 * Sends a text to ACRA as a silent exception report, so it is reported without ending the app.
 */
package com.elnonex.commonlib.utils;

import org.acra.ACRA;

public class Acra {

	/**
	 * Hands the text to ACRA's error reporter, which ACRA.init has set up.
	 */
	public static void trackReport(String text) {
		ACRA.getErrorReporter().handleSilentException(new Exception(text));
	}
}
