package com.elnonex.obdatro.states;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.obdatro.MotionRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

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
