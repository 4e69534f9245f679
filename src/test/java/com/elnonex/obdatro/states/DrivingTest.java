package com.elnonex.obdatro.states;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.states.StateServer.StateMachine.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import obdatro.GyroCornerDetector;

@RunWith(RobolectricTestRunner.class)
public class DrivingTest {

	@Test
	public void drivingEventsReachTheHostWithTheHostsLevel() {
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		int before = rig.host.events.size();
		for (EventType e : new EventType[] {EventType.AGF_HARDBBRAKE, EventType.AGF_RAPIDCHANGEINSPEED,
				EventType.AGF_HARD_CORNERING, EventType.AGF_CORNERING, EventType.AGF_FORWARD,
				EventType.AGF_BACKWARD, EventType.AGF_NEWLEVEL}) {
			rig.process(e);
		}
		assertEquals(Arrays.asList(ClientEvent.HARD_BREAK, ClientEvent.RAPID_CHANGE_INSPEED,
				ClientEvent.HARD_CORNERING, ClientEvent.CORNERING, ClientEvent.ACCELERATING,
				ClientEvent.BRAKING, ClientEvent.NEWLEVEL), rig.host.events.subList(before, rig.host.events.size()));
		assertEquals("the host's level", 10 + GyroCornerDetector.state, rig.host.levels.get(before), 0);
	}

	@Test
	public void callsInATripReachTheHost() {
		MotionRig rig = MotionRig.started();
		rig.driveOff();
		int before = rig.host.events.size();
		TelephonyManager phone = (TelephonyManager) rig.context.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
				TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
			shadowOf(phone).setCallState(state);
			rig.idle();
		}
		// Answering a ringing call sends nothing of its own; an outgoing call starts from idle.
		assertEquals(Arrays.asList(ClientEvent.CALL_RECEIVED, ClientEvent.CALL_ENDED, ClientEvent.CALL_STARTED,
				ClientEvent.CALL_ENDED), rig.host.events.subList(before, rig.host.events.size()));
	}
}
