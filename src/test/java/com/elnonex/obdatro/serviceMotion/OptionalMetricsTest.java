package com.elnonex.obdatro.serviceMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.MotionRig;
import com.elnonex.obdatro.senseUsage.ReminderScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import obdatro.SensorSample;

@RunWith(RobolectricTestRunner.class)
public class OptionalMetricsTest {
	static final float G = 9.80665f;
	static final float D = (float) (G / Math.sqrt(2));

	@After
	public void restore() {
		new LogMsg().setMask(0);
		Config.enableDebugSettings = false;
	}

	@Test
	public void calibrationSolvesItsRowsWhileStepsRunToo() throws Exception {
		MotionRig.logToStorage();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("m9Enabled", true).putBoolean("m8Enabled", true).commit();
		MotionRig rig = new MotionRig().start(ReminderScreen.class);
		rig.accelSamples(1000, 0, 0, G);
		// A true accelerometer held still in eight orientations: the least squares fit of its
		// rows must give scale 1 and bias 0 on every axis. Turning the phone shakes it.
		float[][] orientations = {{G, 0, 0}, {-G, 0, 0}, {0, G, 0}, {0, -G, 0}, {0, 0, G}, {0, 0, -G},
				{D, D, 0}, {0, D, D}};
		for (float[] o : orientations) {
			rig.gravity = o;
			rig.shake = 3f;
			rig.accelSamples(10, o[0], o[1], o[2]);
			rig.shake = 0f;
			rig.accelSamples(600, o[0], o[1], o[2]);
			rig.advance(500);
		}
		assertTrue(Config.calibrated);
		assertEquals(1.0, SensorSample.scaleX, 1e-3);
		assertEquals(1.0, SensorSample.scaleY, 1e-3);
		assertEquals(1.0, SensorSample.scaleZ, 1e-3);
		assertEquals(0.0, SensorSample.biasX, 1e-3);
		assertEquals(0.0, SensorSample.biasY, 1e-3);
		assertEquals(0.0, SensorSample.biasZ, 1e-3);

		rig.gravity = new float[] {0, 0, G};
		rig.shake = 3f;
		rig.advance(3000); // walking
		rig.controller.destroy();
		String log = new String(Files.readAllBytes(MotionRig.loggedFiles()[0].toPath()));
		assertTrue("step speed rows", log.contains("\tMetr8 timestamp speed event testedInd gridSpacing\t"));
	}
}
