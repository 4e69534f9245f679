/*
 * Tests the library's entry points under Robolectric: AppIf.get before and after a host is
 * registered, and the bound start and the stop of the motion service through ApServiceCom.
 */
package com.elnonex.obdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.elnonex.obdatro.senseUsage.ReminderScreen;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void getFailsUntilACallbackIsRegistered() {
		// Registering null clears any host an earlier test left in the static registry, so that
		// get has nothing to return.
		AppIf.register(null);
		assertThrows(IllegalStateException.class, AppIf::get);
		TestHost host = TestHost.register();
		assertSame(host, AppIf.get());
	}

	@Test
	public void aBoundStartHandsOverTheServiceAndStopServiceStopsIt() {
		MotionRig rig = new MotionRig().start(ReminderScreen.class);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ComponentName name = new ComponentName(rig.context, ServiceMotion.class);
		// Robolectric hands this binder to a bindService call for the motion service's component,
		// so the bound start connects to the rig's own service.
		app.setComponentNameAndServiceForBindService(name, rig.service.onBind(new Intent()));
		ApServiceCom.startService(rig.context, ApServiceCom.BINDING, ReminderScreen.class);
		// Idling delivers the connection callback that the bind queued, after which getServiceObj
		// holds the service.
		rig.idle();
		assertSame(rig.service, ApServiceCom.getServiceObj());
		assertEquals(name, app.getNextStartedService().getComponent());

		ApServiceCom.stopService(rig.context, ApServiceCom.NO_BINDING);
		assertEquals(name, app.getNextStoppedService().getComponent());
		// A stop asked with NO_BINDING still unbinds the connection that the BINDING start made,
		// and getServiceObj then reads null.
		assertEquals("the bound start is unbound", 1, app.getUnboundServiceConnections().size());
		assertNull(ApServiceCom.getServiceObj());
	}
}
