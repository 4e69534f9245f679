package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;

/**
 * Owns the window timer and fans each window end out to the individual metrics.
 */
public class MetricSyncDetector extends MotionDetector {

    private Metric1 velocityDetector;
    private Metric6Detector metric6;
    private Metric10Tracker metric10;
    private Metric13Tracker stationaryDetector;
    private WaveletMetric motionDetector;
    private TimerScheduler timers;
    private int windowTimerId;
    private int tickCount;
    public String logTag = "MetricSync";

    public MetricSyncDetector(
            Metric1 speedTracker,
            Metric6Detector linearDetector,
            Metric10Tracker rotationTracker,
            Metric13Tracker stationaryDetector,
            TimerScheduler scheduler,
            WaveletMetric motionDetector)
    {
        this.velocityDetector = speedTracker;
        this.metric6 = linearDetector;
        this.metric10 = rotationTracker;
        this.stationaryDetector = stationaryDetector;
        this.timers = scheduler;
        this.motionDetector = motionDetector;
        this.windowTimerId = timers.register(this, 12, "windowEndTimer");
        this.tickCount = 0;
    }

    @Override
    void resetState() {

    }

    public enum WindowPeriod {
        VAR(1);

        int count;
        WindowPeriod(int count) { this.count = count; }

        public void set(int count) { this.count = count; }
    }

    public void start(final int retryCount, int bufferOpCode) {
        this.velocityDetector.start(-1, bufferOpCode);
        this.metric6.onStart(-1, bufferOpCode);
        this.metric10.onBegin(-1, bufferOpCode);

        if (LogMsg.Mask.UnfrequentMsg.log) {
            Log.d(logTag, "started before setting the timer winLen = " + retryCount);
        }

        // Cancelled first so a repeated start leaves a single timer running. retryCount goes to
        // the timer and is logged as the window length.
        this.timers.cancel(this.windowTimerId);
        this.timers.schedule(this.windowTimerId, -1L, retryCount);

        this.goOnline();

    }

    public void stop(final int bufferOpCode) {
        // A no-op when not running, so the sub-metrics are not stopped twice.
        if(!this.isRunning()) {
            return;
        }
        this.velocityDetector.stopAndReset(bufferOpCode);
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
        // With VAR.count 1 this is true on every tick, and set(n) limits it to every nth window. A
        // count of 0 throws ArithmeticException.
        boolean varEnabled =  (this.tickCount % WindowPeriod.VAR.count == 0 ? true : false);

        if(varEnabled) {
            this.velocityDetector.onEnd();
        }

        this.motionDetector.onEnd();
        this.metric10.onEnd();
        this.stationaryDetector.onEnd();
        // Metric6 only raises its end flag here; its results are read later through detectEvent.
        this.metric6.onEnd();
    }
}
