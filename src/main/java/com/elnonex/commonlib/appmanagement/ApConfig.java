/*
 * Keeps the host-facing settings in static fields: init binds the default preferences of the
 * application context, getPrefs copies every key into its field, and disableServiceComponent
 * writes one back. The fields are global, so getInstance only guards against loading twice;
 * calling init or getPrefs again reloads them, as ConfigContactsActivity does on every change.
 * preferences stays null until init has run, and getPrefs and disableServiceComponent need it.
 */
package com.elnonex.commonlib.appmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The host-facing settings, loaded from and saved to the default shared preferences under the
 * names of their fields.
 */
public class ApConfig {
	/**
	 * Created once by getInstance; the constructor's only work is init.
	 */
	private static ApConfig instance;
	public static SharedPreferences preferences;

	/**
	 * The values given here are the defaults for keys not saved yet.
	 */
	public static boolean disableSenseUsageAp = false;
	public static boolean isBTbasedDetection = false;
	public static boolean isMotionBasedDetection = true;
	public static boolean isForceReminder = false;
	public static boolean isShowReminderScreen = true;
	public static boolean simulateDriving = false;
	public static boolean enablePlayText = false;
	public static boolean enableAutoReply = false;
	public static String respMsgToSend = "I am driving now and will answer later.";
	public static boolean enableDemSettings = false;
	public static boolean isBluetoothRegister = false;
	public static boolean activateDeviceAdmin = false;
	public static boolean restartLock = false;

	private ApConfig(Context context) {
		init(context);
	}

	/**
	 * The one instance; the first call loads the settings.
	 */
	public static synchronized ApConfig getInstance(Context context) {
		if (instance == null) {
			instance = new ApConfig(context);
		}
		return instance;
	}

	/**
	 * Binds the preferences and loads every setting from them.
	 */
	public static void init(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		getPrefs(context);
	}

	/**
	 * Each read falls back to the field's current value, so a missing key keeps what the field
	 * holds instead of resetting it to the initial default.
	 */
	public static void getPrefs(Context context) {
		disableSenseUsageAp = preferences.getBoolean("disableSenseUsageAp", disableSenseUsageAp);
		isBTbasedDetection = preferences.getBoolean("isBTbasedDetection", isBTbasedDetection);
		isMotionBasedDetection = preferences.getBoolean("isMotionBasedDetection", isMotionBasedDetection);
		isForceReminder = preferences.getBoolean("isForceReminder", isForceReminder);
		isShowReminderScreen = preferences.getBoolean("isShowReminderScreen", isShowReminderScreen);
		simulateDriving = preferences.getBoolean("simulateDriving", simulateDriving);
		enablePlayText = preferences.getBoolean("enablePlayText", enablePlayText);
		enableAutoReply = preferences.getBoolean("enableAutoReply", enableAutoReply);
		respMsgToSend = preferences.getString("respMsgToSend", respMsgToSend);
		enableDemSettings = preferences.getBoolean("enableDemSettings", enableDemSettings);
		isBluetoothRegister = preferences.getBoolean("isBluetoothRegister", isBluetoothRegister);
		activateDeviceAdmin = preferences.getBoolean("activateDeviceAdmin", activateDeviceAdmin);
		restartLock = preferences.getBoolean("restartLock", restartLock);
	}

	/**
	 * Turns sensing off (true) or on (false) and persists the choice.
	 */
	public static void disableServiceComponent(boolean disable) {
		disableSenseUsageAp = disable;
		// commit writes synchronously, so the choice is stored when this returns.
		preferences.edit().putBoolean("disableSenseUsageAp", disable).commit();
	}
}
