/*
 * Exercises the metric classes with fixed input. A gyroscope stream is driven through
 * Metric13Tracker's begin and end cycle, Metric1's variance window is run across an empty window
 * and then a filled one, and IntQueue is checked when empty.
 */
package obdatro;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

	@After
	public void restore() {
		// gyroActive is static, so it is reset after each test to keep it from leaking into other
		// tests.
		SensorReader.gyroActive = false;
	}

	/**
	 * Feeds count z-axis gyroscope samples spaced 20 ms apart in nanosecond timestamps. It returns
	 * the timestamp the next sample would carry, so a second call continues the stream without a
	 * gap.
	 */
	private static long feedRotation(Metric13Tracker tracker, long time, int count, float rate) {
		for (int i = 0; i < count; i++, time += 20_000_000L) {
			SensorSample sample = new SensorSample();
			sample.sensorType = Sensor.TYPE_GYROSCOPE;
			sample.timestamp = time;
			sample.values[2] = rate;
			tracker.addSample(sample);
		}
		return time;
	}

	@Test
	public void theGyroWindowTurnsByTheRateAndARestartForgetsEarlierSamples() {
		Metric13Tracker tracker = new Metric13Tracker(null, MotionDataWriter.FlushMode.ST_NONE, 10f);
		SensorReader.gyroActive = true;
		tracker.onBegin(-1, 2);
		long time = feedRotation(tracker, 1_000_000_000L, 20, 1f);
		// Beginning again discards the twenty samples at 1 rad/s, so only the 3 rad/s run counts
		// toward the angle.
		tracker.onBegin(-1, 2);
		// 25 steps of 20 ms at 3 rad/s after the first sample: 1.5 rad, 85.94 degrees.
		feedRotation(tracker, time, 26, 3f);
		tracker.onEnd();
		tracker.computeAngle();
		assertEquals(Math.toDegrees(1.5), tracker.latestAngle, 0.05);
		assertEquals("a steady rate has no variance", 0.0, tracker.latestVar, 1e-9);
	}

	@Test
	public void anEmptyVarianceWindowLeavesTheHistoryUsable() {
		Metric1 metric = new Metric1("Wavelets", 4, null, MotionDataWriter.FlushMode.ST_NONE,
				new TimerScheduler(32, Looper.getMainLooper()));
		metric.start(-1, -1);
		metric.onEnd();
		// The first getEvent closes a window that received no samples.
		metric.getEvent();
		for (double value : new double[] {1, 2, 3}) {
			metric.addSample(value);
		}
		metric.onEnd();
		metric.getEvent();
		// Samples 1, 2 and 3 have mean 2, and their squared deviations sum to 2. A result of 1.0
		// shows the divisor is n - 1.
		assertEquals(1.0, metric.variance, 1e-9);
		assertEquals("the mean of the two-slot history", 0.5, metric.windowMean, 1e-9);
	}

	@Test
	public void anEmptyQueueGivesTheEndMarker() {
		IntQueue queue = new IntQueue(4);
		assertEquals(-1, queue.pop());
	}
}
