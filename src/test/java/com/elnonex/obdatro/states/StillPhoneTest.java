package com.elnonex.obdatro.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obdatro.SensorReader;

@RunWith(RobolectricTestRunner.class)
public class StillPhoneTest {

	@After
	public void restore() {
		ApConfig.isMotionBasedDetection = true;
		ApConfig.isBTbasedDetection = false;
	}

	@Test
	public void aStillPhoneFallsAsleepWakesOnTheAlarmAndComesBackOnMovement() {
		MotionRig rig = MotionRig.started();
		rig.advance(5000);
		assertEquals(State.OUTSIDE_NOTMOVING_SLEEPING, rig.state());
		assertFalse("the accelerometer rests", shadowOf(rig.sensors).hasListener(SensorReader.getInstance()));
		AlarmManager alarms = (AlarmManager) rig.context.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		rig.idle();
		assertTrue("woken by the alarm", shadowOf(rig.sensors).hasListener(SensorReader.getInstance()));
		rig.shake = 3f;
		rig.advance(1000);
		assertEquals(State.OUTSIDE_MOVING, rig.state());
		assertNull("no alarm while awake", shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void theHostsDetectionModeEntersDeepSleepOnItsTimerAndLeavesIt() {
		MotionRig rig = MotionRig.started();
		Config.minVarStat = 0.001f;
		try {
			ApConfig.isMotionBasedDetection = false;
			ApConfig.isBTbasedDetection = true;
			StateServer.setDetectionMode();
			rig.advance(21000);
			assertEquals(State.OUTSIDE, rig.root());
			rig.advance(1100);
			assertEquals(State.DEEP_SLEEP, rig.state());
			assertFalse(shadowOf(rig.sensors).hasListener(SensorReader.getInstance()));
			ApConfig.isMotionBasedDetection = true;
			StateServer.setDetectionMode();
			StateServer.setBTbaseDetection(false);
			rig.idle();
			assertEquals(State.OUTSIDE_NOTMOVING, rig.state());
			assertTrue(shadowOf(rig.sensors).hasListener(SensorReader.getInstance()));
		} finally {
			Config.minVarStat = -1f;
		}
	}
}
