package com.elnonex.obdatro.serviceMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.senseUsage.DemScreenSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@After
	public void restore() {
		new LogMsg().setMask(0);
		Config.enableDebugSettings = false;
		ApConfig.simulateDriving = false;
		Conf.eventPlaybackAvailable = false;
	}

	@Test
	public void getPrefsAppliesTheStoredValuesAndStopsAtABadNumber() {
		prefs.edit().putString("speedThreshold", "5.5").putString("gpsIdleTime", "x").putString("gpsMoveTime", "7000").commit();
		new Config(context).getPrefs(context);
		assertEquals(5.5, Config.speedThreshold, 0);
		assertEquals("the load stopped before it", 9000, Config.gpsMoveTime);
	}

	@Test
	public void maxSpeedChange129UnlocksTheDebugSettingsAndTheirLogMasks() {
		prefs.edit().putString("maxSpeedChange", "129").putString("logMasks", "0x10").commit();
		new LogMsg().setMask(LogMsg.Mask.SUC.msgId);
		new Config(context).getPrefs(context);
		assertTrue(Config.enableDebugSettings);
		assertTrue(prefs.getBoolean("enableDebugSettings", false));
		assertEquals("120", prefs.getString("maxSpeedChange", null));
		assertTrue(LogMsg.Mask.StateServer.log);
		assertFalse(LogMsg.Mask.SUC.log);
	}

	@Test
	public void registerKeepsOneUniqueIdAcrossRestarts() {
		Register.init(context, prefs);
		String id = Register.getUniqueId();
		Register.uniqueId = null;
		Register.init(context, prefs);
		assertEquals(id, Register.getUniqueId());
		assertEquals(id, prefs.getString("PREF_UNIQUE_ID", null));
	}

	@Test
	public void theDebugScreenSwitchesSimulationAndPlayback() {
		DemScreenSettings screen = Robolectric.buildActivity(DemScreenSettings.class).setup().get();
		Preference simulate = screen.findPreference("simulateDriving");
		Preference playback = screen.findPreference("isEnablePlayback");
		assertTrue(simulate.getOnPreferenceChangeListener().onPreferenceChange(simulate, true));
		assertTrue(ApConfig.simulateDriving);
		playback.getOnPreferenceChangeListener().onPreferenceChange(playback, true);
		assertTrue(Conf.eventPlaybackAvailable);
	}
}
