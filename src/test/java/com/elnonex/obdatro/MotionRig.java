/*
 * Sets up a Robolectric world for the motion service: it registers a TestHost, adds a shadow
 * accelerometer and gyroscope, clears the cached configuration, and starts ServiceMotion from the
 * intent that ApServiceCom queued. Tests then drive the service by feeding sensor events stamped
 * with a private clock, moving the main looper's time in advance, simulating GPS fixes and sending
 * state machine events directly. Each feeding step ends in idle, so messages passed between
 * loopers are handled before the test asserts. The public fields shake, gravity, noise, turn and
 * speed decide what advance plays, and tests may change them between calls.
 */
package com.elnonex.obdatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.demonstration.ControlService;
import com.elnonex.obdatro.senseUsage.ReminderScreen;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;
import com.elnonex.obdatro.states.StateServer.StateMachine.EventType;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Starts the motion service the way Android does, with a registered test host, and plays the
 * phone: sensor events, GPS fixes and the passing of time.
 */
public class MotionRig {
	/**
	 * Field initialisers run before the constructor body, so the host is registered with AppIf
	 * before any start is asked for.
	 */
	public final TestHost host = TestHost.register();
	public final Context context = RuntimeEnvironment.getApplication();
	public final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	public final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	public final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	public ServiceController<ServiceMotion> controller;
	public ServiceMotion service;
	/**
	 * Sensor timestamps in nanoseconds, starting at one second and moving 20 ms per accelerometer
	 * sample, apart from the looper clock.
	 */
	private long sensorTime = 1_000_000_000L;
	/**
	 * sampleCount keeps the jitter's sign alternating across calls, and fixStep counts 100 ms
	 * steps so that every tenth step sends a fix.
	 */
	private int sampleCount, fixStep;
	/** Amplitude of the alternating jitter on z that the phone shows while time passes: 0 still, 0.5 a car, 3 walking. */
	public float shake;
	/** What the accelerometer reads, before the jitter, while time passes. */
	public float[] gravity = {0f, 0f, 9.81f};
	/** Spread of the normal noise on every axis while time passes (0.3 a car's vibration). */
	public float noise;
	/** What the gyroscope reads on z, rad/s, while time passes. */
	public float turn;
	/** The GPS speed, m/s, of a fix each second while time passes; below 0 no fixes. */
	public float speed = -1f;
	/**
	 * A fixed seed makes the noise, and so every run of a test, repeat exactly.
	 */
	private final Random random = new Random(7);

	public MotionRig() {
		shadowOf(sensors).addSensor(accel);
		shadowOf(sensors).addSensor(gyro);
		forgetSettings();
	}

	/** ApConfig keeps its instance, and Robolectric keeps statics from one test to the next: a new process starts without it. */
	public static void forgetSettings() {
		try {
			Field instance = ApConfig.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// Clears the singleton and its preferences, so the next use of ApConfig builds them
			// again.
			instance.set(null, null);
			ApConfig.preferences = null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Turns the motion data log on as a developer does: the debug unlock (129) and the sensor log mask. */
	public static void logToStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("maxSpeedChange", "129")
				.putString("logMasks", "0x" + Long.toHexString(LogMsg.Mask.ExcelAccelLoc.msgId)).commit();
	}

	/** The session files that the data log wrote. */
	public static File[] loggedFiles() {
		return new File(Environment.getExternalStorageDirectory(), "sense_motion").listFiles();
	}

	/** Starts the service through ApServiceCom, as the library's callers do. */
	public MotionRig start(Class<?> activity) {
		ApServiceCom.startService(context, ApServiceCom.NO_BINDING, activity);
		return startRequested();
	}

	/** Runs the service start that was last asked for, as Android would. */
	public MotionRig startRequested() {
		// Takes the oldest service start intent from the application's queue.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Creates the service and then calls onStartCommand with flags 0 and start id 1.
		controller = Robolectric.buildService(ServiceMotion.class, intent).create().startCommand(0, 1);
		service = controller.get();
		return this;
	}

	/** Starts the service for the control screen, which shows the state colours, and keeps that screen on top. */
	public MotionRig startWithControlScreen() {
		controlScreenOnTop();
		return start(ControlService.class);
	}

	public void controlScreenOnTop() {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(context, ControlService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	/** Starts the service and feeds the 1000 samples that calibration needs, leaving INIT. */
	public static MotionRig started() {
		MotionRig rig = new MotionRig().start(ReminderScreen.class);
		// 1000 samples 20 ms apart cover 20 s of sensor time at rest, with 9.81 on z.
		rig.accelSamples(1000, 0f, 0f, 9.81f);
		return rig;
	}

	public void accelSamples(int count, float x, float y, float z) {
		for (int i = 0; i < count; i++, sensorTime += 20_000_000L) {
			// With shake at 0.5, z runs 0.5, -0.5, 0.5 and so on around the given value,
			// continuing the alternation from earlier calls.
			float jitter = (sampleCount++ % 2 == 0) ? shake : -shake;
			send(accel, x + noise(), y + noise(), z + jitter + noise());
		}
		// All samples are delivered first, and the loopers then run what those samples queued.
		idle();
	}

	private float noise() {
		return noise * gauss();
	}

	private float gauss() {
		return (float) random.nextGaussian();
	}

	private void send(Sensor sensor, float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] {x, y, z}).setTimestamp(sensorTime).build());
	}

	/** Runs what every looper has due now, a few rounds, as messages pass between threads. */
	public void idle() {
		// Three rounds let a message posted by one looper's work to another looper be handled as
		// well; a longer chain than that stays queued.
		for (int round = 0; round < 3; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}

	/**
	 * Lets ms pass in steps of 100 ms, the phone sending an accelerometer sample every 20 ms, a
	 * gyroscope sample every 100 ms and, with a speed set, a GPS fix every second.
	 */
	public void advance(long ms) {
		for (long step = 0; step < ms; step += 100) {
			// The last step may be shorter: advance(250) moves 100, 100 and then 50 ms, yet each
			// step still sends one gyroscope sample and five accelerometer samples.
			ShadowLooper.idleMainLooper(Math.min(100, ms - step), TimeUnit.MILLISECONDS);
			idle();
			send(gyro, 0.005f * gauss(), 0.005f * gauss(), turn + 0.005f * gauss());
			accelSamples(5, gravity[0], gravity[1], gravity[2]);
			// fixStep keeps counting across calls, so fixes land on every tenth 100 ms step
			// overall, not every tenth step of this call.
			if (speed >= 0 && ++fixStep % 10 == 0) {
				fix(speed);
			}
		}
	}

	public void process(EventType event) {
		// Feeds the event straight to the state server, bypassing detection from sensor data, then
		// lets the resulting messages run.
		service.stateServer.process(event, -1);
		idle();
	}

	/**
	 * From standing still to INCAR_MOVING: the phone shakes as in a car until MAYBE_INCAR, the
	 * in-car confidence is raised as Metric6 raises it while driving is simulated, which starts
	 * the GPS, and four fast fixes follow.
	 */
	public void driveOff() {
		shake = 0.5f;
		// 1500 ms at car-like shake sends 75 accelerometer samples and 15 gyroscope samples, and
		// sends no fixes unless speed was set.
		advance(1500);
		process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		process(EventType.AC_SIM_MAYBE_MOVING_INCAR);
		for (int i = 0; i < 4; i++) {
			// Four fixes at 10 m/s, sent back to back with an idle after each, whatever the speed
			// field holds.
			fix(10f);
		}
	}

	/** Stopping, sitting still until INCAR_MAYBE_EXITING, then walking away. */
	public void getOut() {
		shake = 0f;
		// 2500 ms without shake and then 1000 ms with a shake of 3; gravity, noise and turn keep
		// whatever values the test set.
		advance(2500);
		shake = 3f;
		advance(1000);
	}

	public void fix(float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// A fixed position with 5 m accuracy; only the speed changes from one fix to the next.
		location.setLatitude(47.0);
		location.setLongitude(8.0);
		location.setSpeed(speed);
		location.setAccuracy(5f);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Delivered to the listeners registered with the shadow location manager, then idled.
		shadowOf(manager).simulateLocation(location);
		idle();
	}

	public State state() {
		return service.stateServer.getCurrentState();
	}

	public State root() {
		return service.stateServer.stateMachine.rootState();
	}

	public StateServer stateServer() {
		return service.stateServer;
	}
}
