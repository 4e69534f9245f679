package com.elnonex.obdatro.serviceMotion;

import static org.junit.Assert.assertEquals;

import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.senseUsage.ReminderScreen;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obdatro.SensorReader;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

	@Test
	public void aThousandSamplesMeasureTheSampleRateAndLeaveInit() {
		MotionRig rig = new MotionRig().start(ReminderScreen.class);
		rig.accelSamples(999, 0f, 0f, 9.81f);
		assertEquals(State.INIT, rig.state());
		rig.accelSamples(1, 0f, 0f, 9.81f);
		assertEquals(20.0f, SensorReader.sampleAverage, 0.01f);
		assertEquals(State.OUTSIDE_NOTMOVING, rig.state());
	}
}
