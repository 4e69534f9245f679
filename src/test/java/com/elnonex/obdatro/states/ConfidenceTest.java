package com.elnonex.obdatro.states;

import static org.junit.Assert.assertEquals;

import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.states.StateServer.StateMachine.EventType;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obdatro.LocationStates;

@RunWith(RobolectricTestRunner.class)
public class ConfidenceTest {

	private static MotionRig inMaybeIncar() {
		MotionRig rig = MotionRig.started();
		rig.shake = 0.5f;
		rig.advance(1500);
		assertEquals(State.MAYBE_INCAR, rig.root());
		return rig;
	}

	@Test
	public void crossingTheExpensiveOperationLevelStartsTheGpsCycle() {
		MotionRig rig = inMaybeIncar();
		LocationStates.platformSpeed = 0;
		rig.process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		rig.fix(3f);
		assertEquals("no GPS below the level", 0.0, LocationStates.platformSpeed, 0);
		rig.process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		rig.fix(3f);
		assertEquals(3.0, LocationStates.platformSpeed, 1e-6);
	}

	@Test
	public void highConfidenceAcceptsTheFirstFastFix() {
		MotionRig rig = inMaybeIncar();
		rig.process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		rig.process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		rig.fix(10f);
		assertEquals("an outlier at this confidence", State.MAYBE_INCAR, rig.root());
		rig.process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		rig.process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		rig.fix(10f);
		assertEquals(State.INCAR_MOVING, rig.state());
	}

	@Test
	public void exitConfidenceLeavesTheCarOnceReached() {
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		rig.process(EventType.AC_HIGH_VAR);
		assertEquals(State.INCAR_MAYBE_EXITING, rig.state());
		rig.process(EventType.ACW_BUMPS);
		rig.process(EventType.AC_MAYBE_MOVING_INCAR);
		rig.process(EventType.ACW_BUMPS);
		rig.process(EventType.ACW_BUMPS);
		rig.process(EventType.ACW_BUMPS);
		assertEquals("in-car variance held the exit back", State.INCAR_MAYBE_EXITING, rig.state());
		rig.process(EventType.AC_HIGH_VAR);
		assertEquals(State.OUTSIDE_MOVING, rig.state());
	}
}
