/*
 * Drives the library end to end under Robolectric: play sets two preferences, installs
 * accelerometer and gyroscope shadows, registers ExampleHost, builds the main screen and the
 * service it asked to start, then replays each drive line in time order. The static clock is the
 * one time source: play moves it to each sample's time after running what fell due, and
 * ExampleHost.print reads it through now to stamp every output line. madeDrive supplies the lines
 * when no file is given, and idle drains every looper between samples.
 */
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Plays the phone under Robolectric: opens the main screen, which starts the motion service, then
 * feeds a drive (recorded in the file the property "drive" names, else made by madeDrive) through
 * the sensor and location shadows in time order, advancing the clock, and prints every state
 * change. Each line of the drive is one sample:
 * "ms A x y z" (accelerometer, m/s2), "ms G x y z" (gyroscope, rad/s) or
 * "ms L latitude longitude speed accuracy" (GPS fix).
 */
@RunWith(RobolectricTestRunner.class)
public class DrivePlayer {
	/**
	 * Added to a sample's milliseconds to give a GPS fix an absolute time; sensor events get their
	 * own nanosecond base in play.
	 */
	private static final long DRIVE_START = 1_765_000_000_000L;
	/**
	 * Milliseconds of the drive reached so far; it only moves forward, and it is set after the
	 * loopers have caught up to the next sample.
	 */
	private static long clock;

	/**
	 * While the loopers catch up to a sample this still reports the previous sample's time.
	 */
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
		// The intent the main screen passed to startService; Robolectric records it without
		// running the service, so the controller below creates and starts the service with it.
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<ServiceMotion> service = Robolectric.buildService(ServiceMotion.class, start).create()
				.startCommand(0, 1);
		// Starts as null so the state after the first sample is always printed.
		State state = null;

		String file = System.getProperty("drive", "");
		// With the property unset or empty the generated drive is used; otherwise the file is read
		// whole, one sample a line.
		for (String line : file.isEmpty() ? madeDrive() : Files.readAllLines(Paths.get(file))) {
			String[] f = line.trim().split("\\s+");
			// A blank line splits into a single empty field and is skipped.
			if (f.length < 2) {
				continue;
			}
			long t = Long.parseLong(f[0]);
			// A sample at the clock's own millisecond arrives without idling, and one with an
			// earlier time is delivered at the current clock, which never moves back.
			if (t > clock) {
				// What falls due in the meantime runs before the sample arrives.
				ShadowLooper.idleMainLooper(t - clock, TimeUnit.MILLISECONDS);
				// Then every looper is drained, so work posted by the work that fell due also runs
				// before the sample.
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
				// G lines go to the gyroscope and any other letter to the accelerometer; the
				// timestamp is nanoseconds on a 1 s base, so t = 20 ms gives 1_020_000_000.
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(f[1].equals("G") ? gyro : accel).setValues(values)
						.setTimestamp(1_000_000_000L + t * 1_000_000L).build());
			}
			// States are compared by identity, so only a change is printed.
			State now = service.get().stateServer.getCurrentState();
			if (now != state) {
				ExampleHost.print("state " + now);
				state = now;
			}
		}
		// Ends the service once the last sample has been delivered.
		service.destroy();
	}

	/**
	 * A drive of 143 s made in the file's line format, the same with every run: still on a table
	 * (long enough for calibration), carried to the car, the engine running, driving off in speed
	 * pulses, a bend out of the car park, a hard brake (a ramp down to -10 m/s2), a second bend,
	 * slowing down, standing, walked away with the phone turning in the hand, still again. The
	 * accelerometer reads at 50 Hz, the gyroscope at 10 Hz and the GPS, while driving, once a
	 * second, its position moving north with the speed.
	 */
	static List<String> madeDrive() {
		// The fixed seed 1 makes the noise, and so the whole drive, identical on every run.
		Random random = new Random(1);
		List<String> drive = new ArrayList<>();
		// Starting latitude in degrees; every fix has the constant longitude 8.5417.
		double latitude = 47.3769;
		// One step every 20 ms, 7150 accelerometer samples in all.
		for (int t = 0; t < 143_000; t += 20) {
			double s = t / 1000.0;
			// The defaults describe a phone lying still: gravity on z, 0.01 noise, no turning, and
			// speed -1 meaning no GPS fix.
			double x = 0, y = 0, z = 9.81, spread = 0.01, turnX = 0, turnZ = 0, speed = -1;
			if (s >= 22 && s < 27 || s >= 92 && s < 103) { // walking, two steps a second
				z += 3 * Math.sin(4 * Math.PI * s);
				spread = 0.5;
				turnX = s >= 92 ? 0.3 * Math.sin(Math.PI * s) : 0;
			} else if (s >= 27 && s < 33) { // the engine runs
				spread = 0.5;
			} else if (s >= 33 && s < 78) {
				spread = 0.3;
				if (s < 40) { // driving off: a push every other second
					// At s = 33 the speed is 2, rising by one a second to 8 at s = 39; y is 2 in
					// the even seconds after 33 (33, 35, 37, 39) and 0 otherwise.
					speed = 2 + Math.floor(s - 33);
					y = (int) (s - 33) % 2 == 0 ? 2 : 0;
				} else if (s < 55) {
					speed = s < 45 ? 8 : 10;
				} else if (s < 58) { // the hard brake
					// Speed is 10, 8 and 6 in the three seconds from 55; y falls 5 m/s2 a second,
					// reaches -10 at s = 57 and returns to 0 at 57.5.
					speed = 10 - 2 * Math.floor(s - 55);
					y = s < 57.5 ? -Math.min(10, 5 * (s - 55)) : 0;
				} else if (s < 73) {
					speed = 6;
				} else { // slowing down
					// s = 73 gives 6 - 1.2 = 4.8, then 3.6, 2.4, 1.2, and 0 from s = 77.
					speed = Math.max(0, 6 - 1.2 * Math.floor(s - 73 + 1));
					y = -1.2;
				}
				if (s >= 41 && s < 45 || s >= 63 && s < 67) { // the two bends
					x = 1;
					turnZ = 0.2;
				}
			} else if (s >= 78 && s < 92) { // standing
				speed = 0;
			}
			// Locale.ROOT keeps a dot as the decimal mark, so Float.parseFloat in play reads the
			// values back whatever the default locale.
			drive.add(String.format(Locale.ROOT, "%d A %.3f %.3f %.3f", t, x + spread * random.nextGaussian(),
					y + spread * random.nextGaussian(), z + spread * random.nextGaussian()));
			// Every fifth step, which is 10 Hz.
			if (t % 100 == 0) {
				drive.add(String.format(Locale.ROOT, "%d G %.3f %.3f %.3f", t, turnX + 0.005 * random.nextGaussian(),
						0.005 * random.nextGaussian(), turnZ + 0.005 * random.nextGaussian()));
			}
			// Once a second and only when a speed is set, so there is no fix while still or
			// walking.
			if (t % 1000 == 0 && speed >= 0) {
				// A degree of latitude is taken as 111,320 m, so a second at 10 m/s moves the fix
				// about 0.00009 degrees north.
				latitude += speed / 111_320.0;
				drive.add(String.format(Locale.ROOT, "%d L %.6f 8.5417 %.1f 5.0", t, latitude, speed));
			}
		}
		return drive;
	}

	/**
	 * Three passes over all loopers, so messages one looper posts to another while idling also
	 * run; a chain of handoffs longer than three waits for the next sample.
	 */
	private static void idle() {
		for (int round = 0; round < 3; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}
}
