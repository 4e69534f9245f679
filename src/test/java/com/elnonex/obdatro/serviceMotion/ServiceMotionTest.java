package com.elnonex.obdatro.serviceMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.elnonex.obdatro.TestHost;
import com.elnonex.obdatro.demonstration.ControlService;
import com.elnonex.obdatro.senseUsage.ReminderScreen;
import com.elnonex.obdatro.states.StateServer;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ServiceMotionTest {

	@Test
	public void theFirstStartBuildsThePipelineALaterOneKeepsItAndDestroyEndsIt() throws Exception {
		TestHost host = TestHost.register();
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accel);

		Intent start = new Intent(context, ServiceMotion.class).putExtra("ACTIVITY_NAME", ReminderScreen.class.getName());
		ServiceController<ServiceMotion> controller = Robolectric.buildService(ServiceMotion.class, start).create().startCommand(0, 1);
		ServiceMotion service = controller.get();
		assertSame(service, ServiceMotion.getInstance());
		assertNotNull("in the foreground", shadowOf(service).getLastForegroundNotification());
		assertEquals(State.INIT, service.stateServer.getCurrentState());
		assertTrue("the host's client was told that sign-up has not started", host.messages.contains(1));

		StateServer built = service.stateServer;
		controller.withIntent(new Intent(context, ServiceMotion.class)
				.putExtra("ACTIVITY_NAME", ControlService.class.getName())).startCommand(0, 2);
		assertSame("a later start keeps the pipeline", built, service.stateServer);
		assertEquals(ControlService.class.getName(), ServiceMotion.activityIntent.getComponent().getClassName());
		controller.withIntent(new Intent(context, ServiceMotion.class)
				.putExtra("ACTIVITY_NAME", "com.elnonex.obdatro.NoSuchScreen")).startCommand(0, 3);
		assertEquals("a class that cannot be loaded falls back to the reminder screen",
				ReminderScreen.class.getName(), ServiceMotion.activityIntent.getComponent().getClassName());

		controller.destroy();
		assertNull(ServiceMotion.getInstance());
		assertTrue(host.closed);
	}

	@Test
	public void aServiceThatWasOnlyBoundIsDestroyedCleanly() {
		TestHost.register();
		Robolectric.buildService(ServiceMotion.class).create().bind().destroy();
		assertNull(ServiceMotion.getInstance());
	}
}
