package obdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
				fired.add(Message.obtain(msg));
			}
		});
	}

	private void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void aOneShotTimerFiresOnceAndThenReadsExpired() {
		timers.register(null, 3, "other");
		int id = timers.register(callback, 9, "oneShot");
		timers.schedule(id, 100);
		assertTrue(timers.isRunning(id));
		advance(99);
		assertTrue(fired.isEmpty());
		advance(1);
		assertEquals(1, fired.size());
		Message msg = fired.get(0);
		assertEquals(32, msg.what);
		assertEquals(id, msg.arg1);
		assertSame(callback, msg.obj);
		assertTrue(timers.handleTimerMessage(msg));
		assertEquals(9, timers.getTimerFlags(msg.arg1));
		assertEquals("oneShot", timers.getName(id));
		assertFalse(timers.isRunning(id));
		assertTrue(timers.isExpired(id));
		timers.pause(id);
		assertTrue("pausing keeps the expiry", timers.isExpired(id));
		timers.cancel(id);
		assertFalse(timers.isExpired(id));
		advance(500);
		assertEquals(1, fired.size());
	}

	@Test
	public void aPeriodicTimerStartsAfterOnePeriodAndStopsWhenCancelled() {
		int id = timers.register(callback, 12, "window");
		timers.schedule(id, -1L, 50);
		advance(160);
		assertEquals(3, fired.size());
		assertTrue(timers.isRunning(id));
		assertFalse(timers.isExpired(id));
		timers.schedule(id, 100);
		advance(60);
		assertEquals("rescheduling replaces the period", 3, fired.size());
		timers.cancel(id);
		advance(500);
		assertEquals(3, fired.size());
		assertFalse(timers.isRunning(id));
	}
}
