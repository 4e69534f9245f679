/*
 * Keeps the device's registration state in static fields backed by a SharedPreferences store. init
 * loads every value and derives a device id, each setter commits to the preferences and then
 * updates its fields, and the getters read the fields. init must run before any setter, because
 * each setter edits regParams, which is null until then. Most methods are static synchronized, so
 * they share the class lock.
 */
package com.elnonex.obdatro.serviceMotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class Register {
	
	private static boolean signupStarted = false;
	private static boolean signupConfirmed = false;
	/**
	 * Loaded from isGenerateNewUUID in init. While it is true, generateUniqueId skips any cached
	 * or stored id and makes a random one.
	 */
	private static boolean generateNewUuid = false;
	
	public static volatile String appNumber = null;
	public static volatile String driverId = null;
	public static String uniqueId = null, phoneNumber = null, token = null,
			signupKey = null;

	public static SharedPreferences regParams = null;
	public static boolean telematicsMode = true;
	private static Context appContext = null;
	private static String macAddr; 
	
	public static synchronized void init(Context cxt, SharedPreferences registerParams) {
		generateNewUuid = false;
		appContext = cxt;
		regParams = registerParams;
		
		// Defaults to true when nothing is stored, and in that mode isSignupConfirmed reports true
		// whatever the stored flag says.
		telematicsMode = regParams.getBoolean(
				"telematicsMode", true);
		
		
		generateNewUuid = regParams.getBoolean(
				"isGenerateNewUUID", false);

		// Runs before phoneNumber is assigned below, so its log line shows the number from an
		// earlier init, or null the first time.
		generateUniqueId();
		signupStarted = regParams.getBoolean("isSignupStarted", false);
		signupConfirmed = regParams.getBoolean(
				"isSignupConfirmed", false);
		// Missing values load as empty strings, not null, so after init these fields are non-null
		// unless a setter stores null.
		appNumber = regParams.getString("appNumber", "");
		token = regParams.getString("token", "");

		signupKey = regParams.getString("signupKey", "");
		driverId = regParams.getString("driverId", "");

		TelephonyManager tMgr = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = tMgr.getLine1Number();
	}

	public static synchronized boolean isSignupStarted() {
		return signupStarted;
	}

	public static synchronized boolean isSignupConfirmed() {
		// In telematics mode signup always counts as confirmed; only in the other mode does the
		// committed isSignupConfirmed flag decide.
		return (telematicsMode == false) ? signupConfirmed : true;
	}

	public synchronized void setMacAddr(Context context){
		WifiManager wimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		macAddr = wimanager.getConnectionInfo().getMacAddress();
		SharedPreferences.Editor editor = regParams.edit();
		editor.putString("macAddr", macAddr);
		editor.commit();
	}
	
	/**
	 * Commits every value before updating the fields. phoneNumber is written from the value read
	 * in init, not from an argument.
	 */
	public static synchronized void setSignupStarted(String appNum,
			String aToken, String aSignupKey, String aDriverId) {
		SharedPreferences.Editor editor = regParams.edit();
		editor.putBoolean("isSignupStarted", true);
		editor.putString("appNumber", appNum);
		editor.putString("phoneNumber", phoneNumber);
		editor.putString("token", aToken);
		editor.putString("signupKey", aSignupKey);
		editor.putString("driverId", aDriverId);
		editor.commit();
		signupStarted = true;
		appNumber = appNum;
		signupKey = aSignupKey;
		token = aToken;
		driverId = aDriverId;
	}

	public static synchronized void setSignupConfirmed() {
		SharedPreferences.Editor editor = regParams.edit();
		editor.putBoolean("isSignupConfirmed", true);
		editor.commit();
		signupConfirmed = true;
	}

	public static synchronized String getPhoneNumber() {
		return phoneNumber;
	}

	public static synchronized String getUniqueId() {
		return uniqueId;
	}
    private static synchronized String generateUniqueId() {
		// A cached id is returned unless a new one was requested, so repeated init calls do not
		// recompute it.
		if ((uniqueId != null) && !generateNewUuid) {
			return uniqueId;
		}
		uniqueId = regParams.getString("PREF_UNIQUE_ID", null);
		// Traced cases: the first run with no stored id and the flag false derives a name-based
		// id; later runs read it back from PREF_UNIQUE_ID; with the flag true, every init makes a
		// random UUID and overwrites the stored one.
		if ((uniqueId == null) || generateNewUuid) {
			String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				// this ANDROID_ID value is shared by many devices, so it cannot identify one
				if (!"9774d56d682e549c".equals(id)&& generateNewUuid == false) {
					TelephonyManager tManager = (TelephonyManager) appContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					// A name-based UUID, so the same ANDROID_ID and line number give the same id
					// each time it is derived.
					uniqueId = UUID.nameUUIDFromBytes(
							(id + tManager.getLine1Number()).getBytes("utf8"))
							.toString();
				} else {
					uniqueId = UUID.randomUUID().toString();
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			// Persisted so that later inits load this id instead of deriving it again.
			SharedPreferences.Editor editor = regParams.edit();
			editor.putString("PREF_UNIQUE_ID", uniqueId);
			editor.commit();
			if (LogMsg.Mask.UnfrequentMsg.log){
				Log.d("Register", "phoneNumber = " + phoneNumber + " uniqueId = " + uniqueId);
			}
		}
		return uniqueId;
	}

	public static synchronized String getDriverId() {
		return driverId;
	}
	public static synchronized String getAppNumber() {
		return appNumber;
	}

}
