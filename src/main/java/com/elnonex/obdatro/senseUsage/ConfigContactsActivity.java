/*
 * Preference screen built from R.xml.config_contacts that keeps ApConfig's static fields in step:
 * while the activity exists, any change to the default preferences reloads all of them.
 */
package com.elnonex.obdatro.senseUsage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.obdatro.R;

/**
 * How texts from contacts are answered during a trip: read aloud, answered automatically, and
 * with which reply. The values are saved in the default preferences, where ApConfig loads them.
 */
public class ConfigContactsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.config_contacts);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		// Unregistered before destruction, so a later change no longer calls back into a finished
		// activity.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Reloads every setting, not only key, so the new value reaches ApConfig at once.
		ApConfig.getPrefs(this);
	}
}
