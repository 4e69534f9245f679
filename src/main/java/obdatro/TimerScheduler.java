/*
 * Runs numbered timers on a handler bound to the given looper, and reports each firing as a
 * message to a callback handler that is set separately. register hands out the ids, schedule
 * starts or restarts a timer, and pause or cancel stops it; the receiving side then calls
 * handleTimerMessage and getTimerFlags to route the message. All timer state is guarded by the
 * scheduler's monitor, which the runnable also takes. Firings that happen before
 * setCallbackHandler is called are not delivered.
 */
package obdatro;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Named timers counted on one looper. When a timer fires, the callback handler receives a message
 * whose what is this scheduler's, arg1 the timer id and obj the timer's callback; the handler then
 * reads the timer's flags (1: timeout for the state server, 8: sensor data to process).
 */
public class TimerScheduler {
    private final int what;
    private final Handler timerHandler;
    /**
     * Volatile and read outside the lock; while it is null, firings still reschedule or expire but
     * send nothing.
     */
    private volatile Handler callbackHandler;
    /**
     * Never shrinks, so an id returned by register stays valid; methods that call get on it throw
     * for an id that was never registered.
     */
    private final List<Timer> timers = new ArrayList<>();

    private class Timer implements Runnable {
        final TimerCallback callback;
        final int flags;
        final String name;
        final int id;
        long period;
        boolean running, expired;

        Timer(int id, TimerCallback callback, int flags, String name) {
            this.id = id;
            this.callback = callback;
            this.flags = flags;
            this.name = name;
        }

        @Override
        public void run() {
            synchronized (TimerScheduler.this) {
                if (!running) {
                    return;
                }
                // A periodic timer reposts itself before sending, so the next firing is one period
                // after this run, not after the message is handled; a one-shot timer marks itself
                // expired instead.
                if (period > 0) {
                    timerHandler.postDelayed(this, period);
                } else {
                    running = false;
                    expired = true;
                }
            }
            // Sent after the lock is released, with the id in arg1 and the callback in obj.
            Handler target = callbackHandler;
            if (target != null) {
                target.sendMessage(Message.obtain(target, what, id, 0, callback));
            }
        }
    }

    public TimerScheduler(int what, Looper looper) {
        this.what = what;
        this.timerHandler = new Handler(looper);
    }

    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    /**
     * Adds a stopped timer and returns its id.
     */
    public synchronized int register(TimerCallback callback, int flags, String name) {
        // The id is the list position: the first timer registered gets 0, the next gets 1.
        timers.add(new Timer(timers.size(), callback, flags, name));
        return timers.size() - 1;
    }

    /**
     * (Re)starts a one-shot timer that fires after ms.
     */
    public void schedule(int id, long ms) {
        start(id, ms, 0);
    }

    /**
     * (Re)starts a periodic timer; a firstDelay of -1 starts it one period from now.
     */
    public void schedule(int id, long firstDelay, long period) {
        // For example, schedule(id, -1, 500) fires first at 500 ms and then every 500 ms, while
        // schedule(id, 0, 500) fires at once.
        start(id, firstDelay < 0 ? period : firstDelay, period);
    }

    private synchronized void start(int id, long delay, long period) {
        Timer timer = timers.get(id);
        // Removing the pending run first makes a restart replace the old deadline rather than add
        // a second firing.
        timerHandler.removeCallbacks(timer);
        timer.period = period;
        timer.running = true;
        timer.expired = false;
        timerHandler.postDelayed(timer, delay);
    }

    /**
     * Stops the timer; it no longer reads as expired.
     */
    public synchronized void cancel(int id) {
        pause(id);
        timers.get(id).expired = false;
    }

    /**
     * Stops the timer and leaves its expired state as it was.
     */
    public synchronized void pause(int id) {
        Timer timer = timers.get(id);
        timerHandler.removeCallbacks(timer);
        timer.running = false;
    }

    public synchronized boolean isRunning(int id) {
        return timers.get(id).running;
    }

    /**
     * True once a one-shot timer has fired, until it is started or cancelled again.
     */
    public synchronized boolean isExpired(int id) {
        return timers.get(id).expired;
    }

    public synchronized String getName(int id) {
        return id >= 0 && id < timers.size() ? timers.get(id).name : null;
    }

    public synchronized int getTimerFlags(int id) {
        return id >= 0 && id < timers.size() ? timers.get(id).flags : 0;
    }

    /**
     * True when the message names one of this scheduler's timers.
     */
    public synchronized boolean handleTimerMessage(Message msg) {
        // Checks only what and the range of arg1, not whether the timer still runs, so a message
        // queued before a cancel still matches.
        return msg.what == what && msg.arg1 >= 0 && msg.arg1 < timers.size();
    }
}
