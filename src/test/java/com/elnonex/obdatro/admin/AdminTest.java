/*
 * Checks that, with both the forced reminder and the device admin switched on, leaving the
 * reminder screen during a trip locks the device.
 */
package com.elnonex.obdatro.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.senseUsage.ReminderScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

	@After
	public void restore() {
		// Both flags are static and outlive the test under Robolectric, so they are reset for the
		// tests that follow.
		ApConfig.isForceReminder = ApConfig.activateDeviceAdmin = false;
	}

	@Test
	public void leavingAForcedReminderLocksThePhoneWhenAdminIsActive() {
		ApConfig.isForceReminder = ApConfig.activateDeviceAdmin = true;
		MotionRig rig = MotionRig.started();
		DevicePolicyManager dpm = (DevicePolicyManager) rig.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The receiver is made an active admin in the shadow policy manager before the trip
		// begins.
		shadowOf(dpm).setActiveAdmin(new ComponentName(rig.context, AdminReceiver.class));
		rig.driveOff();
		KeyguardManager keyguard = (KeyguardManager) rig.context.getSystemService(Context.KEYGUARD_SERVICE);
		// The device is still unlocked after driveOff; only leaving the reminder screen, through
		// pause and stop, locks it.
		assertFalse(keyguard.isDeviceLocked());
		Robolectric.buildActivity(ReminderScreen.class, new Intent(rig.context, ReminderScreen.class)).setup().pause().stop();
		assertTrue(keyguard.isDeviceLocked());
	}
}
