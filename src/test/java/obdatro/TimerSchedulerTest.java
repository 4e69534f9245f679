/*
 * Drives TimerScheduler on Robolectric's main looper. Timer messages are captured by a test
 * handler and handed back to handleTimerMessage by hand, so the test decides when expiry is
 * processed.
 */
package obdatro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimerSchedulerTest {
	private final List<Message> fired = new ArrayList<>();
	private final TimerScheduler timers = new TimerScheduler(32, Looper.getMainLooper());
	private final TimerCallback callback = new TimerCallback() {
		@Override
		public void onTimer(int timerId) {
		}
	};

	{
		timers.setCallbackHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a message once handleMessage returns, so a copy is kept for
				// the test to read afterwards.
				fired.add(Message.obtain(msg));
			}
		});
	}

	private void advance(long ms) {
		// Runs the main-looper work that falls due within ms of simulated time, which lets the 100
		// ms timer fire without real waiting.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The rule the Bluetooth timers rest on: a fired timer reads expired until cancelled, pausing keeps that. */
	@Test
	public void aFiredTimerStaysExpiredWhenPausedUntilCancelled() {
		int id = timers.register(callback, 9, "oneShot");
		timers.schedule(id, 100);
		advance(100);
		assertTrue(timers.handleTimerMessage(fired.get(0)));
		assertTrue(timers.isExpired(id));
		timers.pause(id);
		assertTrue(timers.isExpired(id));
		timers.cancel(id);
		assertFalse(timers.isExpired(id));
	}
}
