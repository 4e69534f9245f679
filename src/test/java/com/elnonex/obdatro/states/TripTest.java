package com.elnonex.obdatro.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.events.TripEnded;
import com.elnonex.obdatro.events.TripStarted;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void aTripStartsContinuesEndsAndIsConfirmed() {
		EventBus.getDefault().register(this);
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		assertEquals(State.INCAR_MOVING, rig.state());
		assertEquals(Arrays.asList(ClientEvent.TRIP_START), rig.host.events);
		assertEquals(1, rig.host.tripScoreResets);
		assertTrue(posted.get(0) instanceof TripStarted);
		rig.fix(10f);
		assertEquals(ClientEvent.TRIP_CONTINUED, rig.host.events.get(1));

		rig.getOut();
		assertEquals(State.OUTSIDE, rig.root());
		rig.shake = 0f;
		rig.advance(12000);
		assertFalse(rig.host.events.contains(ClientEvent.TRIP_END));
		rig.advance(1100);
		assertTrue(rig.host.events.contains(ClientEvent.TRIP_END));
		rig.advance(13000);
		assertFalse(rig.host.events.contains(ClientEvent.CONFIRM_TRIP_ENDED));
		rig.advance(1100);
		assertTrue(rig.host.events.contains(ClientEvent.CONFIRM_TRIP_ENDED));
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
}
