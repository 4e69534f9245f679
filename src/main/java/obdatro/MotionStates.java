/*
 * Routes sensor samples to the metric trackers that Config enables and turns their results into
 * state machine events for the shared StateServer. The constructor builds the allowed trackers and
 * publishes the object as the static instance. processSample feeds each sample in. updateStates
 * then polls the trackers: it sends m1 events straight to the server and buffers the m10, m6 and
 * m14 results in events before sending them in that order. Most trackers and the server are
 * static, so every instance shares them.
 */
package obdatro;

import android.content.Context;
import android.hardware.Sensor;
import android.util.Log;

import com.elnonex.commonlib.appmanagement.LimitMsg;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;
import com.elnonex.obdatro.states.StateServer.StateMachine;

public class MotionStates {

	private static MotionStates instance;
	private Context context;
	public static StateServer stateServer;
    /**
     * Holds the last event actually sent from the buffer; it is used only in logging.
     */
    private StateMachine.EventType prevEvent = StateMachine.EventType.AC_IGNORE;
    /**
     * Buffer of 30 entries, refilled from index 0 on each updateStates call.
     */
    public StateMachine.EventType[] events ;
	public static VarPair waveletState;
	public static Metric6Detector accelState;
	public static Metric10Tracker shortAngleState;
	public static Metric13Tracker gyroState;
	public GyroCornerDetector combinedState;
	public static MetricSyncDetector fusionState;
	private MotionDataWriter logger = null;
	private MotionDataWriter.FlushMode logLevel;
    static float scale;
	private TimerScheduler timerScheduler;
	public WaveletMetric waveletTracker;
	static boolean initialized = false;

	public static MotionStates getInstance() {
		return instance;
	}

	/**
	 * Accelerometer samples go to both wavelet variances, the wavelet tracker, the m6 detector and
	 * the m10 tracker. Gyroscope samples go only to the m13 tracker. A disabled metric's tracker is
	 * skipped, since it was never built.
	 */
	public void processSample(SensorSample sample) {
		int type = sample.sensorType;
		if (type == Sensor.TYPE_ACCELEROMETER) {
			if (Config.m1Enabled) {
				waveletState.stAlVar.addSample(sample.magnitude);
				waveletState.syncedVar.addSample(sample.magnitude);
			}
		    waveletTracker.onSample(sample);
		    if (Config.m6Enabled)
		    	accelState.onSensorData(sample);
		    if (Config.m10Enabled)
		    	shortAngleState.addSample(sample);
		}
		if (type == Sensor.TYPE_GYROSCOPE && Config.m13Enabled) {
		    gyroState.addSample(sample);
		}
	}
	public void updateStates() {
		StateMachine.EventType eventType = StateMachine.EventType.AC_IGNORE;
		int index = 0;
		if (Config.m1Enabled) {
			eventType = waveletState.stAlVar.getEvent();
	        if (eventType != StateMachine.EventType.AC_IGNORE) {
	        	// stAlVar is reset as soon as it raises an event, before the server processes that
	        	// event; syncedVar is not reset here.
	        	waveletState.stAlVar.resetState();
	        	stateServer.process(eventType, -1);
	        }
			// The tail count is read before getEvent. The limit counter rises only when that count
			// is 1 to 4, no limitation is detected yet, the wake lock is held and the stop
			// detector does not report a stop.
			int count = waveletState.syncedVar.getTailCount();
			eventType = waveletState.syncedVar.getEvent();
			if (eventType != StateMachine.EventType.AC_IGNORE) {
	        	stateServer.process(eventType, -1);
	        	if (LimitMsg.SensorStopped.isLimitationDetected() == false &&
	        			WakeLockHelper.isWakeLockHeld() &&
						! StopDetector.isStopped() && count < 5 && count != 0)
	        		LimitMsg.SensorStopped.incLimitCount();
	        }
	        eventType = waveletTracker.getEvent();
	        if (eventType != StateMachine.EventType.AC_IGNORE)
	        	stateServer.process(eventType, -1);
		}
        if (Config.m10Enabled) {
        	eventType = StateMachine.EventType.AC_IGNORE;
        	eventType = shortAngleState.computeAngles();
        	// The m10 result is stored even when it is AC_IGNORE; the send loop skips such
        	// entries.
        	events[index++] = eventType;
        }
        if (Config.m13Enabled) {
        	if (gyroState.isRunning())
        		gyroState.computeAngle();
        }
		if (Config.m6Enabled) {
			eventType = StateMachine.EventType.AC_IGNORE;
			eventType = accelState.detectEvent();
			 if (eventType != StateMachine.EventType.AC_IGNORE) {
				 // collectEvents and collectExitEvents append from index and return the next free
				 // slot, so the detected event lands after them.
				 index = accelState.collectEvents(events, index, eventType);
				 index = accelState.collectExitEvents(events, index, eventType);
			 }
			 events[index++] = eventType;
		}
        if (Config.m14Enabled) {
    	    // m14 combines only once all three trackers are pending and clears all three flags, so
    	    // the next combination waits until each is pending again.
    	    if (accelState.isPending && shortAngleState.isPending && gyroState.isPending){
    	    	accelState.isPending = shortAngleState.isPending = gyroState.isPending = false;
    	    	events[index++] = combinedState.process();
    	   }
        }

        for (int i = 0; i < index; i++) {
        	eventType = events[i];
            if (eventType != StateMachine.EventType.AC_IGNORE) {
                if (LogMsg.Mask.SensorStates.log)
                    Log.d("STATES", "Before call to stateServer.process: calcEvent = " + eventType +
                            "prevEvent = " + prevEvent + "state = " + stateServer.getCurrentState());
            	stateServer.process(eventType, -1);
                if (LogMsg.Mask.SensorStates.log)
                    Log.d("STATES", "After call to stateServer.process: calcEvent = " + eventType +
                        "prevEvent = " + prevEvent + "state = " + stateServer.getCurrentState());
                prevEvent = eventType;
            }
    		// Logging runs for every buffered entry, ignored ones included, pairing it with the
    		// last event sent.
    		if (logger != null) {
    			StateMachine.State currentState = stateServer.getCurrentState();
    			if (LogMsg.Mask.SensorStates.log) {
    				int stateCode = currentState.getCode();
    				logger.writeKey("STATES curEvent prevEvent state m1Enabled",logLevel,
    						new double[]{eventType.getCode(), prevEvent.getCode(), stateCode, Config.m1Enabled ? 1.0f:0.0f });
    			}
    		}
    	}
	}
	public void release(){
		// Each part is checked for null because the constructor builds it only under its flags, or
		// may stop partway.
		if (fusionState != null)
			fusionState.stop(1);
		if (waveletState != null)
			waveletState.reset();
		if (waveletTracker != null)
			waveletTracker.stop(1);
	}

	public MotionStates(ServiceMotion serviceMotion, MotionDataWriter logger,
			StateServer stateServer, MotionDataWriter.FlushMode flushMode, TimerScheduler timerScheduler) {
		if (LogMsg.Mask.UnfrequentMsg.log)
			Log.d("STATES", "entry States()");
        context = serviceMotion;
	    logLevel = flushMode;
        this.timerScheduler = timerScheduler;
	    scale = 10.0f;
        events = new StateMachine.EventType[30];
	    this.logger = logger;
		MotionStates.stateServer = stateServer;

		// Order matters: waveletState and shortAngleState must exist before accelState, and all
		// four before combinedState and fusionState take them.
		try {
			waveletTracker = new WaveletMetric("Wavelets", logger, flushMode, 0.0f, timerScheduler, -1);
			if (Config.m1Enabled)
		         waveletState = new VarPair(logger, flushMode, scale, timerScheduler);
			if (Config.m10Enabled)
				shortAngleState = new Metric10Tracker(logger, flushMode,scale, Config.m10shortAngleCount);
			if (Config.m6Enabled)
				accelState = new Metric6Detector(serviceMotion, shortAngleState, waveletState, logger, flushMode);
			if (Config.m13Enabled)
				gyroState = new Metric13Tracker(logger, flushMode, scale);
			if (Config.m14Enabled)
				combinedState = new GyroCornerDetector(waveletState, accelState, shortAngleState, gyroState, logger, flushMode);
			if (Config.m13Enabled && Config.m10Enabled && Config.m6Enabled)
				fusionState = new MetricSyncDetector(waveletState.syncedVar, accelState, shortAngleState, gyroState, timerScheduler,
		                 waveletTracker);
		}catch (Exception exc) {
			// A failure is only logged. Trackers after the failing one stay unbuilt, and instance
			// is still published.
			StackTraceLogger.getStackTraceString(exc, "STATES");
		}
	    instance = this;
	}

	public void setScale(float s, int flushMode) {
		// scale is static, so every instance sees the change; accelState must have been built.
		scale = s;
		accelState.setSampleRate(scale, flushMode);
	}

}
