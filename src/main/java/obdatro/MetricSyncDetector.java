/*
 * Drives the shared observation window for several metrics through one timer. The constructor
 * registers this object with the scheduler, and start starts metric1, metric6 and metric10 and
 * then schedules the timer. Each timer tick reaches onEnd through MotionDetector.onTimer and
 * passes the window end to every metric; metric1 gets it only on every WindowPeriod.VAR.count-th
 * tick. stop stops the same metrics, cancels the timer and goes offline.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;

public class MetricSyncDetector extends MotionDetector {

    private Metric1 metric1;
    private Metric6Detector metric6;
    private Metric10Tracker metric10;
    private Metric13Tracker metric13;
    private WaveletMetric waveletMetric;
    private TimerScheduler timers;
    private int windowTimerId;
    private int tickCount;
    public String logTag = "MetricSync";

    public MetricSyncDetector(
            Metric1 metric1,
            Metric6Detector metric6,
            Metric10Tracker metric10,
            Metric13Tracker metric13,
            TimerScheduler scheduler,
            WaveletMetric waveletMetric)
    {
        this.metric1 = metric1;
        this.metric6 = metric6;
        this.metric10 = metric10;
        this.metric13 = metric13;
        this.timers = scheduler;
        this.waveletMetric = waveletMetric;
        // Registered once here; start and stop only schedule and cancel this id.
        this.windowTimerId = timers.register(this, 12, "windowEndTimer");
        this.tickCount = 0;
    }

    @Override
    void resetState() {

    }

    /**
     * Global tick divisor for metric1; set changes it for every instance, and a count of 0 makes
     * the modulo in onEnd throw ArithmeticException.
     */
    public enum WindowPeriod {
        VAR(1);

        int count;
        WindowPeriod(int count) { this.count = count; }

        public void set(int count) { this.count = count; }
    }

    public void start(final int winLen, int bufferOpCode) {
        this.metric1.start(-1, bufferOpCode);
        this.metric6.onStart(-1, bufferOpCode);
        this.metric10.onBegin(-1, bufferOpCode);

        if (LogMsg.Mask.UnfrequentMsg.log) {
            Log.d(logTag, "started before setting the timer winLen = " + winLen);
        }

        // Cancelled first so a repeated start leaves a single timer running.
        this.timers.cancel(this.windowTimerId);
        this.timers.schedule(this.windowTimerId, -1L, winLen);

        this.goOnline();

    }

    public void stop(final int bufferOpCode) {
        if(!this.isRunning()) {
            return;
        }
        this.metric1.stopAndReset(bufferOpCode);
        this.metric10.onCommand(bufferOpCode);
        this.metric6.onStop(bufferOpCode);
        this.timers.cancel(this.windowTimerId);
        this.goOffline();
    }

    /**
     * End of the observation window has been reached.
     * Passes the window end on to the individual metrics.
     */
    @Override
    public void onEnd()  {
        ++this.tickCount;
        // With count 1, every tick ends metric1's window; with count 3, only ticks 3, 6, 9 and so
        // on do.
        boolean varEnabled = this.tickCount % WindowPeriod.VAR.count == 0;

        if(varEnabled) {
            this.metric1.onEnd();
        }

        this.waveletMetric.onEnd();
        this.metric10.onEnd();
        this.metric13.onEnd();
        // metric6 only raises its window-end flag here; its events are computed when its
        // detectEvent next runs.
        this.metric6.onEnd();
    }
}
