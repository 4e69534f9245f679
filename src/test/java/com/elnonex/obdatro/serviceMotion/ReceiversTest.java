package com.elnonex.obdatro.serviceMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.TestHost;
import com.elnonex.obdatro.senseUsage.ReminderScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	@Test
	public void bootStartsTheServiceAndShutdownClosesTheHostsClient() {
		MotionRig.forgetSettings();
		TestHost.register();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServiceMotion.class.getName(), started.getComponent().getClassName());
		assertEquals(ReminderScreen.class.getName(), started.getStringExtra("ACTIVITY_NAME"));

		MotionRig rig = new MotionRig().start(ReminderScreen.class);
		rig.context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		rig.idle();
		assertTrue(rig.host.closed);
	}
}
