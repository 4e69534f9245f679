package com.elnonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.elnonex.obdatro.AppIf;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.senseUsage.SenseUsage;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Plays the phone under Robolectric: opens the main screen, which starts the motion service, then
 * feeds a recorded drive through the sensor and location shadows in time order, advancing the
 * clock, and prints every state change. Each line of the drive is one sample:
 * "ms A x y z" (accelerometer, m/s2), "ms G x y z" (gyroscope, rad/s) or
 * "ms L latitude longitude speed accuracy" (GPS fix).
 */
@RunWith(RobolectricTestRunner.class)
public class DrivePlayer {
	private static final long DRIVE_START = 1_765_000_000_000L;
	private static long clock;

	static long now() {
		return clock;
	}

	@Test
	public void play() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// The window lengths that the state machine's timings are written for: 1 s motion
		// windows and 5 s amplitude windows.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("m6winLen", "1000").putString("amplWindowLen", "5000").commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(accel);
		shadowOf(sensors).addSensor(gyro);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		AppIf.register(new ExampleHost());

		SenseUsage screen = Robolectric.buildActivity(SenseUsage.class).setup().get();
		ExampleHost.print("main screen shows \"" + ((TextView) screen.findViewById(R.id.isAppReady)).getText() + "\"");
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<ServiceMotion> service = Robolectric.buildService(ServiceMotion.class, start).create()
				.startCommand(0, 1);
		State state = null;

		try (BufferedReader drive = new BufferedReader(new FileReader(System.getProperty("drive")))) {
			String line;
			while ((line = drive.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f.length < 2) {
					continue;
				}
				long t = Long.parseLong(f[0]);
				if (t > clock) {
					// What falls due in the meantime runs before the sample arrives.
					ShadowLooper.idleMainLooper(t - clock, TimeUnit.MILLISECONDS);
					idle();
					clock = t;
				}
				if (f[1].equals("L")) {
					Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(Double.parseDouble(f[2]));
					fix.setLongitude(Double.parseDouble(f[3]));
					fix.setSpeed(Float.parseFloat(f[4]));
					fix.setAccuracy(Float.parseFloat(f[5]));
					fix.setTime(DRIVE_START + t);
					shadowOf(locations).simulateLocation(fix);
				} else {
					float[] values = {Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4])};
					shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
							.setSensor(f[1].equals("G") ? gyro : accel).setValues(values)
							.setTimestamp(1_000_000_000L + t * 1_000_000L).build());
				}
				State now = service.get().stateServer.getCurrentState();
				if (now != state) {
					ExampleHost.print("state " + now);
					state = now;
				}
			}
		}
		service.destroy();
	}

	private static void idle() {
		for (int round = 0; round < 3; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}
}
