package com.elnonex.obdatro.senseUsage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.obdatro.R;

public class DemScreenSettings extends PreferenceActivity{
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.dem_screen_settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor =prefs.edit();

		Preference simulateDrivingButton = findPreference("simulateDriving");
		// The cast assumes a Boolean value; returning true also lets the preference store it.
		simulateDrivingButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if((Boolean)newValue == true){
					ApConfig.simulateDriving = true;
				}
				else {
					ApConfig.simulateDriving = false;
				}
				return true;
			}
		});
		
		// The playback flag is updated immediately, while the stored preference is saved only
		// because this returns true.
		Preference enablePlaybackButton = findPreference("isEnablePlayback");
		enablePlaybackButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Conf.setEventPlaybackAvailable((Boolean) newValue);
				return true;
			}
		});
	}
	

}
