/*
 * Static switches the library reads: three fixed feature flags, a playback flag set through
 * setEventPlaybackAvailable, and three checks that always return false.
 */
package com.elnonex.commonlib.appmanagement;

/**
 * Product switches fixed at build time, and the event playback choice of the debug settings.
 */
public class Conf {
	public static boolean isEnableAutoStart = true;
	public static boolean isEnableElnonexScreens = true;
	public static boolean isUseElnonexLicenseNumber = false;
	/**
	 * Starts false and changes through setEventPlaybackAvailable.
	 */
	public static boolean eventPlaybackAvailable = false;

	public static boolean isExperimintalProc() {
		return false;
	}

	public static boolean isLogCatEnabled() {
		return false;
	}

	public static boolean isToastDebug() {
		return false;
	}

	public static void setEventPlaybackAvailable(boolean available) {
		eventPlaybackAvailable = available;
	}
}
