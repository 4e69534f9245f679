/*
 * Checks that, with the control screen on top, the service starts in colour mode and, after
 * calibration at rest, relaunches the control screen showing level 0 on magenta.
 */
package com.elnonex.obdatro.demonstration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {

	@After
	public void restore() {
		// Both Config flags are static, so they are set back to these values for the tests that
		// follow.
		Config.collorDisplay = false;
		Config.controlAp = true;
	}

	@Test
	public void theControlScreenFollowsTheStateColour() {
		MotionRig rig = new MotionRig();
		rig.controlScreenOnTop();

		// The activity's setup asks for the service start, and startRequested then runs it, so the
		// screen must exist first.
		ActivityController<ControlService> screen = Robolectric.buildActivity(ControlService.class).setup();
		rig.startRequested();
		assertTrue("colour mode", Config.collorDisplay);
		rig.accelSamples(1000, 0f, 0f, 9.81f);
		assertEquals(State.OUTSIDE_NOTMOVING, rig.state());

		Intent relaunch = null, next;
		// Drains every started activity and keeps the last one, which is the relaunch that
		// followed the state change.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			relaunch = next;
		}
		assertEquals(ControlService.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch intent goes to the existing screen through newIntent instead of building a
		// second screen.
		screen.newIntent(relaunch);
		TextView view = screen.get().findViewById(R.id.controlLevel);
		assertEquals(rig.context.getResources().getColor(R.color.Magenta), ((ColorDrawable) view.getBackground()).getColor());
		assertEquals("Level 0", view.getText().toString());
	}
}
