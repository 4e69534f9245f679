package com.elnonex.obdatro.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.events.TripEnded;
import com.elnonex.obdatro.events.TripStarted;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
	public final List<Object> posted = new CopyOnWriteArrayList<>();

	public void onEvent(TripStarted started) {
		posted.add(started);
	}

	public void onEvent(TripEnded ended) {
		posted.add(ended);
	}

	@After
	public void restore() {
		EventBus.getDefault().unregister(this);
		Config.collorDisplay = false;
		Config.controlAp = true;
		Config.dirSetEnabled = true;
	}

	/** Lets ms pass with the phone reading x and y over gravity, shaken and noisy, turning at turn rad/s, the GPS at speed m/s (below 0: off). */
	private static void phase(MotionRig rig, long ms, float shake, float noise, float x, float y, float turn, float speed) {
		rig.shake = shake;
		rig.noise = noise;
		rig.gravity = new float[] {x, y, 9.81f};
		rig.turn = turn;
		rig.speed = speed;
		rig.advance(ms);
	}

	@Test
	public void aDriveFromSensorDataStartsATripBringsItsEventsAndEndsIt() {
		EventBus.getDefault().register(this);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("m6winLen", "1000").putString("amplWindowLen", "5000").commit();
		MotionRig rig = new MotionRig().startWithControlScreen();
		phase(rig, 21000, 0, 0.01f, 0, 0, 0, -1); // still on a table: calibration
		phase(rig, 5000, 3f, 0.5f, 0, 0, 0, -1); // carried to the car
		phase(rig, 6000, 0, 0.5f, 0, 0, 0, -1); // the engine runs
		for (int i = 0; i < 4; i++) { // driving off: speed pulses
			phase(rig, 1000, 0, 0.3f, 0, 2f, 0, 2 + 2 * i);
			phase(rig, 1000, 0, 0.3f, 0, 0, 0, 3 + 2 * i);
		}
		phase(rig, 4000, 0, 0.3f, 1f, 0, 0.2f, 8); // out of the car park
		phase(rig, 10000, 0, 0.3f, 0, 0, 0, 10);
		assertEquals(State.INCAR_MOVING, rig.state());
		assertEquals(ClientEvent.TRIP_START, rig.host.events.get(0));
		assertEquals(ClientEvent.TRIP_CONTINUED, rig.host.events.get(1));
		assertEquals(1, rig.host.tripScoreResets);
		assertTrue(posted.get(0) instanceof TripStarted);

		for (int step = 0; step < 30; step++) { // a hard brake: down to -10 m/s2 in 2 s, held, then let go
			phase(rig, 100, 0, 0.3f, 0, step < 25 ? -Math.min(10f, 0.5f * (step + 1)) : 0, 0, 10 - step / 7.5f);
		}
		int hardBrake = rig.host.events.indexOf(ClientEvent.HARD_BREAK);
		assertTrue("the host's level", rig.host.levels.get(hardBrake) >= 10);
		assertEquals("a hard brake shows red", R.color.Red, StateServer.colorRef);
		phase(rig, 5000, 0, 0.3f, 0, 0, 0, 6);
		phase(rig, 4000, 0, 0.3f, 1f, 0, 0.2f, 6); // a bend
		assertTrue(rig.host.events.contains(ClientEvent.CORNERING));
		phase(rig, 5000, 0, 0.3f, 0, 0, 0, 6);
		phase(rig, 5000, 0, 0.3f, 0, -1.2f, 0, 3); // slowing down
		phase(rig, 14000, 0, 0.01f, 0, 0, 0, 0); // stopped
		phase(rig, 10000, 3f, 0.5f, 0, 0, 0, -1); // walked away
		assertEquals(State.OUTSIDE, rig.root());
		assertFalse(rig.host.events.contains(ClientEvent.TRIP_END));
		phase(rig, 40000, 0, 0.01f, 0, 0, 0, -1); // still again
		List<ClientEvent> end = rig.host.events.subList(rig.host.events.size() - 2, rig.host.events.size());
		assertEquals(Arrays.asList(ClientEvent.TRIP_END, ClientEvent.CONFIRM_TRIP_ENDED), end);
		assertTrue(posted.get(posted.size() - 1) instanceof TripEnded);
	}

	@Test
	public void drivingAgainInsideTheTripEndWindowRestartsTheTrip() {
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		rig.getOut();
		assertEquals(State.OUTSIDE, rig.root());
		rig.shake = 0.5f;
		rig.advance(1000);
		assertEquals(State.MAYBE_INCAR_OUTSIDE_TIMER, rig.state());
		for (int i = 0; i < 3; i++) {
			rig.fix(10f);
		}
		assertEquals(State.INCAR_MOVING, rig.state());
		assertEquals(ClientEvent.TRIP_RESTART, rig.host.events.get(rig.host.events.size() - 1));
		assertEquals(1, rig.host.tripScoreResets);
	}

	@Test
	public void aTripRunsAndEndsWithDirectionSetsSwitchedOff() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("dirSetEnabled", false).commit();
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		rig.shake = 0.5f;
		rig.advance(10000);
		assertEquals(State.INCAR_MOVING, rig.state());
		rig.getOut();
		rig.shake = 0f;
		rig.advance(40000);
		List<ClientEvent> end = rig.host.events.subList(rig.host.events.size() - 2, rig.host.events.size());
		assertEquals(Arrays.asList(ClientEvent.TRIP_END, ClientEvent.CONFIRM_TRIP_ENDED), end);
	}
}
