/*
 * Tests the reminder screen over a simulated trip. The reminder opens once the phone is in a
 * moving car, comes back when the screen turns on, and is told to finish when the driver gets out.
 * A forced reminder reopens when left, unless a ringing call comes first. Dismissing forever is
 * written to the default preferences.
 */
package com.elnonex.obdatro.senseUsage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PhoneUseTest {

	@After
	public void restore() {
		// Both flags are static, so they are set back to their defaults for the tests that follow.
		ApConfig.isForceReminder = false;
		ApConfig.isShowReminderScreen = true;
	}

	/**
	 * Consumes started activities from the shadow queue until a ReminderScreen intent appears; any
	 * other intents before it are lost, and a later call sees only newer starts.
	 */
	private static Intent nextReminder(MotionRig rig) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent next;
		while ((next = app.getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(ReminderScreen.class.getName()))
				return next;
		}
		return null;
	}

	@Test
	public void theReminderOpensAtTripStartComesBackWithTheScreenAndFinishesAtTripEnd() {
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		Intent open = nextReminder(rig);
		// finish false marks a request to open; the default of true makes a missing extra fail the
		// check.
		assertFalse(open.getBooleanExtra("finish", true));
		ActivityController<ReminderScreen> screen = Robolectric.buildActivity(ReminderScreen.class, open).setup();
		// Dismissing for the trip closes the screen and is reported to the host as
		// OVERRIDE_PHONELOCK.
		screen.get().findViewById(R.id.dismissForTrip).performClick();
		rig.idle();
		assertTrue(screen.get().isFinishing());
		assertTrue(rig.host.events.contains(ClientEvent.OVERRIDE_PHONELOCK));
		assertNull("dismissed", nextReminder(rig));

		// A screen-on broadcast during the same trip asks for the reminder again, despite the
		// dismissal.
		rig.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		rig.idle();
		Intent back = nextReminder(rig);
		assertFalse(back.getBooleanExtra("finish", true));

		rig.getOut();
		// At trip end the reminder intent carries finish true; the default of false makes a
		// missing extra fail the check.
		assertTrue("finished at trip end", nextReminder(rig).getBooleanExtra("finish", false));
	}

	@Test
	public void aForcedReminderComesBackWhenLeftUnlessACallPreemptsIt() {
		ApConfig.isForceReminder = true;
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		ActivityController<ReminderScreen> screen = Robolectric.buildActivity(ReminderScreen.class, nextReminder(rig)).setup();
		// Leaving a forced reminder makes the library request it again.
		screen.pause().stop();
		rig.idle();
		assertFalse("brought back", nextReminder(rig).getBooleanExtra("finish", true));

		TelephonyManager phone = (TelephonyManager) rig.context.getSystemService(Context.TELEPHONY_SERVICE);
		// With the phone ringing, leaving the screen a second time starts no reminder.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		rig.idle();
		// The same controller is started, resumed and left again, so the screen goes through a
		// full second visit.
		screen.start().resume().pause().stop();
		rig.idle();
		assertNull("preempted by the call", nextReminder(rig));
	}

	@Test
	public void dismissForeverIsPersisted() {
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		ActivityController<ReminderScreen> screen = Robolectric.buildActivity(ReminderScreen.class, nextReminder(rig)).setup();
		screen.get().findViewById(R.id.dismissForever).performClick();
		rig.idle();
		// The setting is read with a default of true, so only a stored false passes.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(rig.context).getBoolean("isShowReminderScreen", true));
		assertTrue(rig.host.events.contains(ClientEvent.OVERRIDE_PHONELOCK));
	}
}
