/*
 * Detects whether the phone is outside, maybe in a car, in a car or asleep, using a hierarchical
 * state machine driven by sensor, location, telephony, Bluetooth and timer events. process() hands
 * each event to the current leaf state, and any event a child state does not consume goes up to
 * its parent; the roots are INIT, OUTSIDE, UNKNOWN, MAYBE_INCAR, INCAR and DEEP_SLEEP. A
 * transition pairs exitStates, which runs onExit from the leaf up to a named ancestor, with
 * enterStates, which runs onEnter from a root down to a leaf, and those hooks start and stop
 * sensors, GPS, wake locks and timers. Timer ids are registered in the constructor and shared by
 * all states; an expiry arrives as AC_TIMEOUT whose eventId is matched against them. Leaving INCAR
 * opens a post-trip window (gpsOutsideTimer, then confirmTripEndedTimer armed by endTrip) during
 * which re-entering INCAR counts as a restart and several scores are raised.
 */
package com.elnonex.obdatro.states;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.util.Log;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.appmanagement.LimitMsg;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.commonlib.utils.Acra;
import com.elnonex.commonlib.utils.L;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.AppIf;
import com.elnonex.obdatro.R;
import com.elnonex.obdatro.demonstration.ControlService;
import com.elnonex.obdatro.events.TripEnded;
import com.elnonex.obdatro.events.TripStarted;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.serviceMotion.Register;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import obdatro.BluetoothMonitor;
import obdatro.CallbackMessageHandler;
import obdatro.ConfidenceDispatcher;
import obdatro.ConnectionEntry;
import obdatro.GyroCornerDetector;
import obdatro.LocationStates;
import obdatro.MetricSyncDetector;
import obdatro.MotionCommands;
import obdatro.MotionDataWriter;
import obdatro.MotionStates;
import obdatro.ScreenLockController;
import obdatro.SensorReader;
import obdatro.SleepAlarmManager;
import obdatro.SleepConfidenceTracker;
import obdatro.SmsInfo;
import obdatro.SmsReceiver;
import obdatro.TimerScheduler;
import obdatro.WakeLockHelper;

import org.acra.ACRA;

public final class StateServer
{
    /**
     * Shared scheduler used by every state; set by the constructor, so the most recently built
     * StateServer owns it.
     */
    public static TimerScheduler timers;
    public StateMachine stateMachine;
    /**
     * Taken from MotionStates.combinedState in add(MotionStates); MAYBE_INCAR and INCAR reset it
     * on entry, so add(MotionStates) must run before either is entered.
     */
    private GyroCornerDetector accelerationStates;
    private MotionStates sensorStates;
    private SmsReceiver smsReceivers;
    static boolean isStarted = false;
    
    // timers
    private int commonTimer;
    /**
     * Registered in add(MotionStates) rather than the constructor, with stAlVar passed to
     * register, so it has no valid id until that call.
     */
    public static int accelStartTimer;
    public static int accelStopTimer;
    public static int confirmTripEndedTimer;
    private int gpsIdleTimer;
    private int moveDetectTimer;
    private int roughRoadTimer;
    private int maybeIncarShakeTimer;
    private int maybeIncarNotMovingTimer;
    private int maybeExitTimer;
    private int incarBluetoothTimer;
    /**
     * Armed for 18000 on every Bluetooth connect and paused on INCAR entry; once expired,
     * disconnects lower a device's correlation.
     */
    private int bsMaybeInCarStateTimer;
    private static int bsIncarEntryTimer;
    private static int notMovingTimer;
    protected static int maybeIncarEntryTimer;
    protected static int bsIncarExitTimer;
    private static int gpsOutsideTimer;
    public static int maybeIncarStayTimer;
    private int gpsContFailedTimer;
    private int gpsContTimer;
    public static int bsDeepSleepTimer;

    /**
     * Counts AC_MAYBE_MOVING_INCAR events while maybeIncarShakeTimer runs; reset to 0 whenever
     * that timer is armed.
     */
    int shakeCount = 0;
    /**
     * Counts AC_MAYBE_MOVING_INCAR events while maybeIncarNotMovingTimer runs; reset to 0 whenever
     * that timer is armed.
     */
    int notMovingCount = 0;

    /**
     * True when there is no trip to end: the constructor and endTrip set it, and INCAR.onExit
     * clears it once signup is confirmed, so endTrip acts once per trip.
     */
    private boolean tripOngoing;
    private static boolean ready;
    /**
     * Set to the last constructed object and returned by getInstance; state handlers use it to
     * call enterDeepSleep.
     */
    static StateServer instance = null;

    /**
     * Resolved ARGB value of colorRef, rewritten by setColorWithLevel; volatile because it is read
     * from other threads through getColor.
     */
    public static volatile int color = Color.DKGRAY;
    public static volatile int colorRef = R.color.DarkGray;
    public PowerManager powerManager;
    final LocationManager locationManager;
	public static boolean isWlAcquired = false;
    
    /**
     * Last event given to process(); logged and written to the CSV on each state entry, and logged
     * by INCAR_MAYBE_EXITING.onExit.
     */
    StateMachine.EventType latestEvent;
	private static long lastEntryTime = 0;

    private ArrayList<SmsInfo> pendingEvents;
    static ServiceMotion serviceMotion;
    protected int acSampleAvergeCnt = 0;
    protected float fastestSampleAverage = 0;
    protected float normalSampleAverage = 0;
    private static int stateCountA;
    private static int exitNotMovingCount;
    private int inCarStopExitTimer;
    private int inCarShakingTimer;
    private static ScreenLockController senseUsageControl;
    protected static int bsDeepSleepCount;

    private SleepAlarmManager sleepAlarm;
	private MotionDataWriter sdCardCsv;
	private ConnectionEntry lastBluetoothDevice = null;
	/**
	 * Interval for gpsIdleTimer; reloaded from Config.gpsIdleTime each time MAYBE_INCAR is
	 * entered.
	 */
	private int gpsIdleTime;
	/**
	 * Adjusted only while negative: OUTSIDE_MOVING adds the time spent in it, and
	 * OUTSIDE_NOTMOVING keeps rearming its timer instead of sleeping; INCAR.onExit, the
	 * constructor and start() reset it to 0.
	 */
	protected static long movingTimeAfterIncar;
	/**
	 * Time OUTSIDE_MOVING was entered while movingTimeAfterIncar was negative, used by its onExit
	 * to add the elapsed time.
	 */
	protected static long outEntryTime;
	
    /**
     * Holds the current leaf state and runs transitions; the state behaviour itself lives in the
     * State constants, which receive this machine as sm.
     */
    public static class StateMachine
    {
    	/**
    	 * Kinds of events fed to process(). eventCode is the fixed number written to the CSV log;
    	 * eventId and obj are set per event.
    	 */
    	public enum EventType
    	{
    		AC_SS_UNKNOWN(0),
    		AC_SS_WALKING(1),
    		AC_SS_RUNNING(2),
    		AC_SS_MOVINGOUTSIDE(3),
    		AC_SS_SHAKING(4),
    		AC_SS_NOTMOVINGOUTSIDE(5),
    		AC_SB_UNKNOWN(6),
        	AC_SB_MOVINGINCAR(7),
        	AC_SB_MOVINGOUTSIDE(8),
        	AC_SB_NOTMOVING(9),
    		AC_IGNORE(10),
        	AC_UNKNOWN(11),
        	AC_MOVINGOUTSIDE(12),
        	AC_SHAKING(13),
        	AC_NOTMOVING(14),
        	AC_MAYBE_MOVING_INCAR(15),
        	AC_TIMEOUT(16),
        	AC_SS_TAPPING(17),
        	AC_SB_TAPPING(19),
			AC_TEXTINGINCAR(20),
			AC_TEXTINGOUTSIDE(21),
        	AC_TEXTING(18),
			AC_NOTTEXTING(22),
    		LS_MOVINGFAST(23),
    		SME_SCREEN_ON(24),
    		SME_SCREEN_OFF(25),
    		TEL_CALL_STATE_IDLE(26),
			SME_SMS_MSG(28),
			AC_VELCHANGE(29),
			AC_METRIC2_MAYBEINCAR(30),
			AC_METRIC2_MOVINGOUTSIDE(31),
			AC_PHONEROTATED(32),
			AC_NOVELCHANGE(33),
			AC_PHONENOTROTATED(34),
			MM_CHANGED(35),
			LS_POS_READY(36),
			MM_NOTCHANGED(37),
			AGF_RAPIDCHANGEINSPEED(38),
			AGF_HARDBBRAKE(39),
			AGF_UNSTEADY(40),
			AGF_CORNERING(41),
			GR_CHANGED(42),
			TEL_CALL_STATE_RINGING(43),
			TEL_CALL_STATE_OFFHOOK(44),
			AC_ANGLE_WIN_END(45),
			AGF_STEADY(46),
			AGF_HARD_CORNERING(47),
			AGF_FORWARD(48),
			AGF_BACKWARD(49),
			AGF_NEWLEVEL(49),
			BS_BONDED_DEV(50),
        	AC_SAMPLE_AVERAGE(51),
        	AC_HIGH_VAR(52),
        	ACW_BUMPS(53),
        	ACW_SHAKING(54),
        	SM_WAKEUP(55),
        	BS_CONNECTED(56),
        	BS_DISCONNECTED(57),
        	CONFIDENCE_DECREASE(58),
        	CONFIDENCE_INCREASE(59),
        	AC_VARVEL_RATIO(60),
            AC_STATIONARY(61),
            AC_REPVECTOR(62),
            AC_M6HIGH_VAR(63),
        	AC_SIM_MAYBE_MOVING_INCAR(64),
        	AC_NO_REPVECTOR(65),
        	AC_GRAVRAW_ANGLE(66),
        	AC_SIGNSPEED_CHANGE(67),
        	AC_NO_VARVEL_RATIO(68),   
			AC_CONSEC_STATIONARY(69),
			AC_M6NOTMOVING(70),
			SUC_SCREEN_RESTART(27),
			SUC_ACTIVATE(71),
			SUC_DEACTIVATE(72),
			SUC_LOCK_OVERRIDE_STARTED(73),
			SUC_ACTIVITY_PREEMPTED(74),
			TEL_CELLCHANGED(75),
			ACW_SLOWWALKING(76),
			AGF_HARD_CORNERING_SHORT(77),
			AGF_CORNERING_SHORT(78),
			SUC_ACTIVATE_TEMP_FINISHED(79),
			LS_ONLY_POS_READY(80);
    		
    		/**
    		 * Each constant is one shared instance, so eventId and obj hold whatever was last
    		 * stored; for AC_TIMEOUT, eventId is the id of the timer that fired most recently.
    		 */
    		public int eventCode;
    		public int eventId;
    		/**
    		 * Payload of the event; BS_CONNECTED and BS_DISCONNECTED handlers cast it to
    		 * ConnectionEntry.
    		 */
    		Object obj;

			public Object getObj() {
				return obj;
			}

			public void setObj(Object obj) {
				this.obj = obj;
			}

			EventType(int _eventCode)
    		{
    			eventCode = _eventCode;
    		}
    		public int getCode()
    		{
    			return eventCode;
    		}
    		public void setId(int _eventId)
    		{
    			eventId = _eventId;
    		}
    	}
    	
    	MotionCommands serviceOper;
    	ServiceMotion serviceMotion;
    	private State prevState;
    	public State currentState;
    	StateServer stateServer;

        private static boolean trace = false;
    	/**
    	 * Starts in UNKNOWN, which ignores every event, until StateServer.start() enters INIT.
    	 */
    	StateMachine(StateServer stateServer, ServiceMotion serviceMotion, MotionCommands serviceOper)
    	{
    		this.stateServer = stateServer;
    		this.serviceMotion = serviceMotion;
    		this.serviceOper = serviceOper;
    		currentState = State.UNKNOWN;
    	}
    
        /**
         * Each constant carries its parent (null for a root), a code written to the CSV log and a
         * color resource shown on entry; behaviour comes from the overridden onEnter, onExit and
         * handleEvent.
         */
        public enum State
        {
        	/**
        	 * Calibration state: waits for AC_SAMPLE_AVERAGE events to measure the accelerometer
        	 * sample averages before detection begins.
        	 */
        	INIT(null, 0, R.color.Purple)
            {
                @Override
                State onEnter(StateMachine sm)
                {
                	sm.stateServer.changeColor(colorId);
					// The client handler is only told while signup has not started.
					if (!Register.isSignupStarted()) {
						if (sm.serviceMotion.clientServerHdl != null) {
							sm.serviceMotion.clientServerHdl.sendEmptyMessage(1);
						}
					}
					return this;
                }

                @Override
                void onExit(StateMachine sm)
                {
                	// Leaving INIT always lands in OUTSIDE_NOTMOVING, so exitStates on INIT is
                	// itself the transition.
                	sm.enterStates(OUTSIDE, OUTSIDE_NOTMOVING);
                }
                
                @Override
                void handleEvent(StateMachine sm, EventType e)
                {
                    switch (e)
                	{
					case AC_SAMPLE_AVERAGE:
						// With only the fastest average needed, one event finishes calibration;
						// otherwise two are needed, the first at the fastest rate and the second
						// at the normal rate.
						if (Config.isOnlyFastestAverage) {
							sm.stateServer.fastestSampleAverage = SensorReader.sampleAverage;
							sm.serviceMotion.sensorStates.setScale(sm.stateServer.fastestSampleAverage, 2);
							sm.exitStates(sm.currentState, INIT);
							// Set after exitStates, so OUTSIDE_NOTMOVING is already the current
							// state when this fixed value is stored.
							sm.stateServer.normalSampleAverage = 200;
						} else {
							sm.stateServer.acSampleAvergeCnt += 1;
							// First event: keep the fastest-rate average, switch the accelerometer
							// to the normal rate and restart averaging so the next event measures
							// that rate.
							if (sm.stateServer.acSampleAvergeCnt == 1) {
								sm.stateServer.fastestSampleAverage = SensorReader.sampleAverage;
								SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_NORMAL);
								SensorReader.getInstance().resetAveraging();
								sm.serviceMotion.sensorStates.setScale(SensorReader.sampleAverage, 2);
							} else if (sm.stateServer.acSampleAvergeCnt == 2) {
								sm.stateServer.normalSampleAverage = SensorReader.sampleAverage;
								sm.exitStates(sm.currentState, INIT);
							}
						}
						if (LogMsg.Mask.UnfrequentMsg.log)
                    		Log.d("StateServer", "receivedNewAverage" 
                    				+ " sampleAverage = " + SensorReader.sampleAverage 
                    				+ " sm.stateServer.acSampleAvergeCnt = " + sm.stateServer.acSampleAvergeCnt);
                		break;
					default:
						break;
                	}
                }
            },
            
            /**
             * Root for the phone being off a car; its handler is the fallback for the three
             * OUTSIDE children and owns trip ending, wake cycles and Bluetooth entry.
             */
            OUTSIDE(null, 1, 0)
            {
                @Override
                State onEnter(StateMachine sm)
                {
                	// Starts the amplitude variance tracker and fastest accelerometer sampling;
                	// the gyroscope is not needed outside a car.
                	MotionStates.waveletState.stAlVar.start(Config.amplWindowLen, -1);
                	SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
                	sm.serviceOper.stopGyro();
                	// bsDeepSleepTimer is armed for bsDeepSleepTime only with minVarStat above 0,
                	// motion-based detection off and Bluetooth-based detection on. It is cancelled
                	// first so that entering OUTSIDE again restarts the count. When it expires,
                	// enterDeepSleep(false) is tried.
                	if (Config.minVarStat > 0) {
                		timers.cancel(bsDeepSleepTimer);
                		if (!(ApConfig.isMotionBasedDetection) && ApConfig.isBTbasedDetection) {
                			timers.schedule(bsDeepSleepTimer, Config.bsDeepSleepTime);
                			if(LogMsg.Mask.UnfrequentMsg.log)
                    			Log.d("StateServer","setting bsDeepSleepTimer isMotionBasedDetection = " +
                    					ApConfig.isMotionBasedDetection + " isBTbasedDetection = " + 
                    					ApConfig.isBTbasedDetection);
                		}
                	}
                    return this;
                }
                @Override
                void onExit(StateMachine sm)
                {
                	MotionStates.waveletState.stAlVar.stopAndReset(2);
                	SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
                	// Cancelled so a pending deep sleep check cannot fire after the phone has left
                	// OUTSIDE.
                	timers.cancel(bsDeepSleepTimer);
                }
                @Override
                void handleEvent(StateMachine sm, EventType e)
                {
                	switch (e)
                	{
                	case LS_ONLY_POS_READY:
                		// A position fix while outside closes the trip; endTrip does nothing
                		// unless INCAR.onExit cleared tripOngoing.
                		sm.stateServer.endTrip();
                		break;
                    case AC_TIMEOUT:
                    	if (LogMsg.Mask.UnfrequentMsg.log)
                        	Log.d("StateServer", "stateMachine received timeout event"
                        		+ " = " + timers.getName(e.eventId) + " state = " + sm.currentState);
                    	// gpsOutsideTimer is armed by INCAR.onExit; when it ends without
                    	// re-entering INCAR, the trip is closed and confirmTripEndedTimer is
                    	// armed.
                    	if (e.eventId == gpsOutsideTimer)
                    	{
                    		sm.stateServer.endTrip();
                    	}
                    	else if (e.eventId == confirmTripEndedTimer)
                    	{
                    		// Second stage of trip ending: only now are TripEnded posted and
                    		// CONFIRM_TRIP_ENDED sent to the client.
                    		EventBus.getDefault().post(new TripEnded());
                    		sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.CONFIRM_TRIP_ENDED, -1, -1, -1, -1, -1);
                    	}
                    	else if (e.eventId == accelStartTimer)
                    	{
                    		// Wake cycle during sleep: take the wake lock, sample at full rate,
                    		// and let accelStopTimer bound how long this lasts.
                    		WakeLockHelper.acquire();
                    		timers.schedule(accelStopTimer, Config.accelStopTime);
                    		SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
                    	} else if (e.eventId == bsDeepSleepTimer) {
                    		StateServer.getInstance().enterDeepSleep(false);
                    	}
                    	break;
                    case SM_WAKEUP:
                    	// Same wake cycle as an accelStartTimer expiry, but without taking the
                    	// wake lock here.
                    	timers.schedule(accelStopTimer, Config.accelStopTime);
                    	SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
                    	break;
                    case BS_CONNECTED:
                    	ConnectionEntry macEntry = (ConnectionEntry) e.getObj();
                    	sm.stateServer.onBluetoothConnected(macEntry, sm);
                    	break;
                    case BS_DISCONNECTED:
                    	ConnectionEntry macEntry2 = (ConnectionEntry) e.getObj();
                        // bsIncarExitTimer runs for a while after INCAR is left, so a disconnect
                        // then is evidence the device belongs to the car and raises its
                        // correlation; a disconnect after bsMaybeInCarStateTimer has expired
                        // lowers it.
                        if(timers.isRunning(bsIncarExitTimer)) {                        	
                        	sm.serviceMotion.bluetoothStates.maybeIncrementCorrelation(macEntry2);
                            timers.cancel(bsIncarExitTimer);
                        } else if (timers.isExpired(sm.stateServer.bsMaybeInCarStateTimer)) {
                        	sm.serviceMotion.bluetoothStates.maybeDecrementCorrelation(macEntry2);
                        }
                        // After any disconnect a deep sleep is attempted; enterDeepSleep applies
                        // its own conditions.
                        StateServer.getInstance().enterDeepSleep(false);
                    	break;
                    case LS_MOVINGFAST:
                    	// A fast GPS speed moves straight to INCAR_MOVING unless isOutlierSpeed
                    	// rejects it.
                    	if (!sm.stateServer.isOutlierSpeed()) {
                    		sm.exitStates(sm.currentState, OUTSIDE);
	                        sm.enterStates(State.INCAR, INCAR_MOVING);
                    	}
                    	break;
                    default:
                    	break;
                	}
            	}   
            },
        	/**
        	 * Outside and moving; leaving it resets the sleep confidence so a stop starts a fresh
        	 * count.
        	 */
        	OUTSIDE_MOVING(OUTSIDE, 2, R.color.Black)
        	{
        		int counter;
        		@Override
                State onEnter(StateMachine sm)
                {
					sm.stateServer.changeColor(colorId);
					counter = 0;
                	// Example: with movingTimeAfterIncar at -60000 and 20000 ms spent here, onExit
                	// brings it to -40000.
                	if (movingTimeAfterIncar < 0) {
                		outEntryTime = System.currentTimeMillis();
                	}
            		return this;
                }
        		@Override
                void onExit(StateMachine sm)
                {
					if (movingTimeAfterIncar < 0) {
						movingTimeAfterIncar +=  System.currentTimeMillis() - outEntryTime;
					}
					SleepConfidenceTracker.reset();
                }
        		
        		@Override
        		void handleEvent(StateMachine sm, EventType e)
        		{
        			switch (e)
        			{
        			case AC_NOTMOVING: 
        				SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_NOTMOVING);
						sm.exitStates(sm.currentState, this);
						sm.enterStates(State.OUTSIDE_NOTMOVING);
						break;
        			case AC_MAYBE_MOVING_INCAR: 
        				SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_MAYBE_MOVING_INCAR);
						// Outside the post-trip window the phone first passes through
						// OUTSIDE_MAYBEINCAR; inside it, the wait is skipped and MAYBE_INCAR is
						// entered directly.
						if(!(timers.isRunning(gpsOutsideTimer)) &&
								!(timers.isRunning(confirmTripEndedTimer))) {
			        		// Calling onExit directly equals exitStates for this leaf, since
			        		// OUTSIDE stays the root.
			        		onExit(sm);
			                sm.enterStates(State.OUTSIDE_MAYBEINCAR);
                        } else {
                        	sm.exitStates(sm.currentState, OUTSIDE);
                            sm.enterStates(MAYBE_INCAR, MAYBE_INCAR_OUTSIDE_TIMER);
                        }
        				break;
        			default:
        				parent.handleEvent(sm, e);
        			}
        		}
        	},
        	/**
        	 * Waiting state before MAYBE_INCAR: the phone must keep showing car-like variance for
        	 * the whole maybeIncarEntryTimer.
        	 */
        	OUTSIDE_MAYBEINCAR(OUTSIDE, 3, R.color.Brown)
        	{
                @Override
                State onEnter(StateMachine sm)
                {
                	// Wait length is three m6winLen windows plus 10; for example m6winLen 100
                	// gives 310.
                	timers.schedule(maybeIncarEntryTimer, Config.m6winLen*3+10);
                	// The amplitude tracker is swapped for the synced variance tracker during the
                	// wait; onExit swaps them back.
                	MotionStates.waveletState.stAlVar.stopAndReset(2);
                	MotionStates.waveletState.syncedVar.start(Config.m6winLen, -1);
                    return this;
                }
                @Override
                void onExit(StateMachine sm)
                {
                	timers.cancel(maybeIncarEntryTimer);
                	MotionStates.waveletState.syncedVar.stopAndReset(2);
                	MotionStates.waveletState.stAlVar.start(Config.amplWindowLen, -1);
                }
                
                @Override
                void handleEvent(StateMachine sm, EventType e) 
                {
                	switch(e)
                	{
                    case AC_TIMEOUT:
                    	// The wait ran out without a not-moving or high-variance event, so the
                    	// phone leaves OUTSIDE for MAYBE_INCAR_PROC.
                    	if (e.eventId == maybeIncarEntryTimer) {
                    		sm.exitStates(sm.currentState, OUTSIDE);
                    		sm.enterStates(State.MAYBE_INCAR, State.MAYBE_INCAR_PROC);
                    	}
                    	else {
                        	parent.handleEvent(sm, e);
                    	}
                    	break;
                    case AC_NOTMOVING:
    					SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_NOTMOVING);
                    	onExit(sm);
                        sm.enterStates(OUTSIDE_NOTMOVING);
                        break;
                    case AC_HIGH_VAR:
                    	onExit(sm);
                        sm.enterStates(OUTSIDE_MOVING);
                        break;
                	default:
                    	parent.handleEvent(sm, e);
                	}
                }
        	},
            /**
             * Outside and still; its notMovingTimer decides when to drop into
             * OUTSIDE_NOTMOVING_SLEEPING.
             */
            OUTSIDE_NOTMOVING(OUTSIDE, 21, R.color.Magenta)
            {
            	int counter;
                @Override
                State onEnter(StateMachine sm)
                {
                	sm.stateServer.changeColor(colorId);
                	// The timer is armed only with minVarStat above 0 and either motion-based
                	// detection, or Bluetooth-based detection with an active connection.
                	if (Config.minVarStat > 0 && (ApConfig.isMotionBasedDetection || 
                			ApConfig.isBTbasedDetection && ConnectionEntry.hasActiveConnections()) ) {
                		if(LogMsg.Mask.UnfrequentMsg.log) {
                    		Log.d("StateServer","state notmoving ApConfig.isMotionBasedDetection = " +
                        			ApConfig.isMotionBasedDetection + " ApConfig.isBTbasedDetection = " + 
                        					ApConfig.isBTbasedDetection);
                		}
                		// Right after a trip, sleep waits 19000 instead of notMovingTime.
                		if (timers.isRunning(gpsOutsideTimer)||timers.isRunning(confirmTripEndedTimer)) {
                			timers.schedule(notMovingTimer, 19000);
                		} else {
                			timers.schedule(notMovingTimer, Config.notMovingTime);
                		}
                	}
                	counter = 0;
                    return this;
                }
                
                @Override
                void onExit(StateMachine sm)
                {
                	timers.cancel(notMovingTimer);
                }
                
                @Override
                void handleEvent(StateMachine sm, EventType e)
                {
                	switch (e)
                	{
                	case AC_TIMEOUT:
                		if (e.eventId == notMovingTimer) {
                    		// While movingTimeAfterIncar is negative, the timer is just rearmed
                    		// every notMovingTime and the sleeping state is never entered.
                    		if (movingTimeAfterIncar < 0 ) {
                    			timers.schedule(notMovingTimer, Config.notMovingTime);
                    		} else if(Config.minVarStat > 0) {
                    			sm.enterStates(OUTSIDE_NOTMOVING_SLEEPING);
                    		}
                    	} else {
                        	parent.handleEvent(sm, e);
                    	}
                    	break;
                	case AC_NOTMOVING: 
    				// Only scores the sleep confidence; the state stays the same.
    				SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_NOTMOVING);
					break;
                	case AC_MAYBE_MOVING_INCAR:
    					SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_MAYBE_MOVING_INCAR);
                		if(!(timers.isRunning(gpsOutsideTimer)) &&
    							!(timers.isRunning(confirmTripEndedTimer))) {
    		        		// Exits only this leaf, staying in OUTSIDE; in the post-trip window
    		        		// the whole OUTSIDE chain is left for MAYBE_INCAR instead.
    		        		sm.exitStates(sm.currentState, OUTSIDE_NOTMOVING);
                			sm.enterStates(State.OUTSIDE_MAYBEINCAR);
                		
                		} else {
                			sm.exitStates(sm.currentState, OUTSIDE);
                			sm.enterStates(MAYBE_INCAR, MAYBE_INCAR_OUTSIDE_TIMER);
                		}
                		break;
                	case AC_HIGH_VAR:
	                	sm.exitStates(sm.currentState, OUTSIDE_NOTMOVING);
                		sm.enterStates(OUTSIDE_MOVING);
                		break;
                	default:
                    	parent.handleEvent(sm, e);
                	}
                }
            },
            /**
             * Low-power child of OUTSIDE_NOTMOVING, entered on top of it so that leaving
             * OUTSIDE_NOTMOVING also runs this state's onExit first.
             */
            OUTSIDE_NOTMOVING_SLEEPING(OUTSIDE_NOTMOVING, 26, R.color.Yellow)
            {
        		@Override
                State onEnter(StateMachine sm)
                {
					sm.stateServer.changeColor(colorId);
					// Resets the amplitude tracker and restarts it with -1 window while
					// accelStopTimer, registered against this tracker, bounds the sampling.
					MotionStates.waveletState.stAlVar.stopAndReset(1);
					timers.schedule(accelStopTimer, Config.accelStopTime );
					MotionStates.waveletState.stAlVar.start(-1, -1);
					// With an alarm manager present the wake-ups come from it; otherwise onExit
					// cancels accelStartTimer instead of an alarm.
					if(sm.stateServer.sleepAlarm != null) {
						sm.stateServer.sleepAlarm.startAlarm();
					}
        			return this;
                }
            	@Override
                void onExit(StateMachine sm)
                {
        			timers.cancel(accelStopTimer);
					if (sm.stateServer.sleepAlarm == null) {
        				timers.cancel(accelStartTimer);
					} else {
    				sm.stateServer.sleepAlarm.cancelAlarm();
					}
				// Restores full operation: wake lock, amplitude window and fastest sampling, with
				// the sleep confidence set back to SLEEP_READY.
				WakeLockHelper.acquire();
					MotionStates.waveletState.stAlVar.stopAndReset(1);
					MotionStates.waveletState.stAlVar.start(Config.amplWindowLen, -1);
				SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
				SleepConfidenceTracker.setConfidenceLevel(SleepConfidenceTracker.SleepLevel.SLEEP_READY);
                }
            	@Override
                void handleEvent(StateMachine sm, EventType e)
            	{
            		switch(e)
            		{
             		case AC_NOTMOVING:
						// A still reading during a wake cycle ends it: sampling stops and the wake
						// lock is dropped until the next accelStartTimer or SM_WAKEUP.
						SensorReader.getInstance().stopAccel();
						WakeLockHelper.release();
						break;
            		default:
                        // Other events go to OUTSIDE_NOTMOVING; for example AC_HIGH_VAR there
                        // exits through OUTSIDE_NOTMOVING, running this onExit first, before
                        // entering OUTSIDE_MOVING.
                        parent.handleEvent(sm, e);
                    	break;
            		}
            	}
            },
            /**
             * Initial placeholder state; it uses the default onEnter and ignores every event.
             */
            UNKNOWN(null, 13, 0)
            {
        		@Override
                void handleEvent(StateMachine sm, EventType e)
        		{
        		}
            },
            /**
             * Root for possible car presence: collects confidence from motion, gyroscope, cell and
             * Bluetooth events and returns outside when shaking or stillness persists.
             */
            MAYBE_INCAR(null, 14, R.color.Green)
            {
				@Override
				State onEnter(StateMachine sm) {
					if(Config.isTestACRA) {
						// deliberate crash to test crash reporting
						String forClsNullPntException = null;
						Log.e("MyApp", forClsNullPntException.toString());
					}
					sm.stateServer.changeColor(colorId);
					ConfidenceDispatcher.refresh();
					if (sm.serviceMotion.bluetoothStates != null) {
						sm.serviceMotion.bluetoothStates.refreshTimer();
					}
					// On entry to MAYBE_INCAR, the gyroscope starts, the VAR window is set to 1,
					// and fusion and amplitude tracking start. onExit stops both trackers.
					sm.serviceOper.startGyro();
					// Reloaded on each entry so the GPS idle interval starts from the configured
					// value.
					sm.stateServer.gpsIdleTime = Config.gpsIdleTime;
					MetricSyncDetector.WindowPeriod.VAR.set(1);
					MotionStates.fusionState.start(Config.m6winLen, -1);
					MotionStates.waveletState.stAlVar.start(Config.amplWindowLen, -1);
					sm.stateServer.accelerationStates.reset();
					MotionStates.accelState.repVector.reset();
					return this;
				}
				@Override
                void onExit(StateMachine sm)
                {
                	if (Config.isUseShakes){
                		timers.cancel(sm.stateServer.maybeIncarShakeTimer);
                	}
                	if (Config.isUseNotMovingEvent){
                		timers.cancel(sm.stateServer.maybeIncarNotMovingTimer);
                	}
                	// Cancels moveDetectTimer and gpsIdleTimer and stops the GPS, ending the
                	// polling cycle run by those two timers.
                	sm.stateServer.stopLongOper();
        			timers.cancel(maybeIncarStayTimer);
        			MotionStates.fusionState.stop(2);
        			MotionStates.waveletState.stAlVar.stopAndReset(2);
					if (Config.isSupportBluetoothToggle)
						sm.serviceMotion.bluetoothStates.stop();
					ConfidenceDispatcher.refresh();
				}
				@Override
                void handleEvent(StateMachine sm, EventType e)
				{
					switch (e)
					{
					case AC_MAYBE_MOVING_INCAR:
						SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_MAYBE_MOVING_INCAR);
						if (Config.isUseShakes){
							if (timers.isRunning(sm.stateServer.maybeIncarShakeTimer)) {
								sm.stateServer.shakeCount += 1;
								// Integer division; with maxMaybeIncarShakes 60000 and m6winLen
								// 3000 the limit is 60000/3000/2 = 10 car-like events, after which
								// the shake timer is cancelled and the phone stays.
								if (sm.stateServer.shakeCount >= Config.maxMaybeIncarShakes / Config.m6winLen / 2) {
									timers.cancel(sm.stateServer.maybeIncarShakeTimer);
								}
							}
						}
						if (Config.isUseNotMovingEvent){
							if (timers.isRunning(sm.stateServer.maybeIncarNotMovingTimer)) {
								sm.stateServer.notMovingCount += 1;
								// With maybeIncarNotMovingTime 60000 and m6winLen 3000 the limit
								// is 60000/3000/5 = 4 car-like events before the not-moving timer
								// is cancelled.
								if (sm.stateServer.notMovingCount >= Config.maybeIncarNotMovingTime / Config.m6winLen / 5) {
									timers.cancel(sm.stateServer.maybeIncarNotMovingTimer);
								}
							}
						}
						break;
					case BS_CONNECTED:
						ConnectionEntry macEntry = (ConnectionEntry) e.getObj();
						sm.stateServer.onBluetoothConnected(macEntry, sm);
						break;
					case BS_DISCONNECTED:
						ConnectionEntry macEntry2 = (ConnectionEntry) e.getObj();
                        // Same correlation rule as in OUTSIDE, but no deep sleep attempt follows.
                        if(timers.isRunning(bsIncarExitTimer)) {
                        	sm.serviceMotion.bluetoothStates.maybeIncrementCorrelation(macEntry2);
                            timers.cancel(bsIncarExitTimer);
                        } else if (timers.isExpired(sm.stateServer.bsMaybeInCarStateTimer))  {
                        	sm.serviceMotion.bluetoothStates.maybeDecrementCorrelation(macEntry2);
                        }
						break;
                    case LS_ONLY_POS_READY:
                		sm.stateServer.endTrip();
                		break;
					
					case AC_TIMEOUT:
						if (LogMsg.Mask.UnfrequentMsg.log)
                        	Log.d("StateServer", "stateMachine received timeout event"
                        		+ " = " + timers.getName(e.eventId) + " state = " + sm.currentState);
						// GPS polling cycle: moveDetectTimer expiry arms gpsIdleTimer, whose
						// expiry restarts the GPS and arms moveDetectTimer again, so the two
						// alternate.
						if (e.eventId == sm.stateServer.moveDetectTimer)
						{
							if (LogMsg.Mask.UnfrequentMsg.log)
								Log.i("StateServer", "moveDetectTimer expired");
							timers.schedule(sm.stateServer.gpsIdleTimer, sm.stateServer.gpsIdleTime);
							// The GPS is stopped here only during the gpsOutsideTimer window.
							if (timers.isRunning(gpsOutsideTimer))
							{
								sm.serviceOper.stopGps();
							}
							ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.MOVE_DETECT_TIMER);
						}
						else if (e.eventId == sm.stateServer.gpsIdleTimer)
						{
							sm.serviceOper.startGps();
							timers.schedule(sm.stateServer.moveDetectTimer, Config.gpsMoveTime); 
						}
						else if (e.eventId == gpsOutsideTimer)
						{
	                		sm.stateServer.endTrip();
						}
						else if (e.eventId == confirmTripEndedTimer)
                    	{
                    		EventBus.getDefault().post(new TripEnded());
                    		sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.CONFIRM_TRIP_ENDED, -1, -1, -1, -1, -1);
                    	}
						else if (e.eventId == sm.stateServer.maybeIncarShakeTimer)
						{
							sm.exitStates(sm.currentState, MAYBE_INCAR);
			                sm.enterStates(OUTSIDE, OUTSIDE_MOVING);
						} else if (e.eventId == sm.stateServer.maybeIncarNotMovingTimer) {
							// maybeIncarStayTimer, when running, keeps the phone in MAYBE_INCAR
							// despite prolonged stillness.
							if (!timers.isRunning(maybeIncarStayTimer)) {
								sm.exitStates(sm.currentState, MAYBE_INCAR);
								sm.enterStates(OUTSIDE, OUTSIDE_NOTMOVING);
							}
						}
						break;
                    case LS_MOVINGFAST:
                    {
                		// As in OUTSIDE, a fast speed enters INCAR_MOVING unless isOutlierSpeed
                		// rejects it.
                		if (!sm.stateServer.isOutlierSpeed()) {
                			sm.exitStates(sm.currentState, MAYBE_INCAR);
	                        sm.enterStates(State.INCAR, INCAR_MOVING);
                		}
                    	break;
                    }
					case AC_HIGH_VAR:
						if (Config.isUseShakes){
							// Only the first AC_HIGH_VAR arms the shake window; later ones while
							// it runs do not extend it.
							if(!(timers.isRunning(sm.stateServer.maybeIncarShakeTimer))) {
								if (LogMsg.Mask.UnfrequentMsg.log)
	                    			Log.d("StateServer","AC_HIGH_VAR received setting shakeTimer if not active; state = " + sm.currentState);
								timers.schedule(sm.stateServer.maybeIncarShakeTimer, Config.maxMaybeIncarShakes);
								sm.stateServer.shakeCount = 0;
							}
						}
						break;
					case AGF_UNSTEADY:
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.ENTRY_UNSTEADY);
						SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.ENTRY_UNSTEADY);
						// Unsteady motion also clears the car-like counter in accelState.
						MotionStates.accelState.maybeInCarCount = 0;
						break;
					
					case AC_REPVECTOR:
						// In GyroCornerDetector's high speed change and unsteady states the level
						// tracker is reset and no points are given.
						if ((GyroCornerDetector.state == GyroCornerDetector.STATE_HIGH_SPEED_CHANGE) ||
								(GyroCornerDetector.state == GyroCornerDetector.STATE_UNSTEADY) ){
							MotionStates.accelState.repVector.reset();				
						} else {
							// Points depend on the repVector sample count, accepted only for
							// counts 3 to 10 whose gyroAngleSum is under the matching gSum limit;
							// other counts give nothing.
							int level = MotionStates.accelState.repVector.getSampleCount();
							int points = 0;
							if ( ((level == 3) && (MotionStates.accelState.gyroAngleSum < Config.gSum3)) || 
									((level == 4) && (MotionStates.accelState.gyroAngleSum < Config.gSum4)) ||
									((level == 5) && (MotionStates.accelState.gyroAngleSum < Config.gSum5)) ||
									((level == 6) && (MotionStates.accelState.gyroAngleSum < Config.gSum6)) ||
									((level == 7) && (MotionStates.accelState.gyroAngleSum < Config.gSum7)) ||
									((level == 8) && (MotionStates.accelState.gyroAngleSum < Config.gSum8)) ||
									((level == 9) && (MotionStates.accelState.gyroAngleSum < Config.gSum9)) ||
									((level == 10) && (MotionStates.accelState.gyroAngleSum < Config.gSum10))) {
								// Example: a count of 4 gives 4*35 = 140 points in the post-trip
								// window and 4*23 = 92 otherwise.
								if (timers.isRunning(gpsOutsideTimer) || timers.isRunning(confirmTripEndedTimer)) {
									points = level * 35;
								} else {
									points = level * 23;
								}
								// The same points raise car confidence and, negated, lower the
								// sleep confidence.
								ConfidenceDispatcher.Trigger.CHANGE_LEVEL.setLevel(points);
								SleepConfidenceTracker.ConfidenceEvent.CHANGE_LEVEL.setLevel(-points);
								ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.CHANGE_LEVEL);
								SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.CHANGE_LEVEL);
								// Exits only the current leaf so that MAYBE_INCAR stays entered
								// and its trackers keep running.
								sm.exitStates(sm.currentState, sm.currentState);
								sm.enterStates(MAYBE_INCAR_REPVECTORS);
								break;
							}								
						}
						break;
					case AC_GRAVRAW_ANGLE:
						// Level is the negative of the eventId last stored on AC_GRAVRAW_ANGLE.
						ConfidenceDispatcher.Trigger.GRAVRAW_ANGLE.setLevel(-EventType.AC_GRAVRAW_ANGLE.eventId);
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.GRAVRAW_ANGLE);
						break;
					case AC_STATIONARY:
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.STATIONARY);
						break;
					case AC_CONSEC_STATIONARY:
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.CONSEC_STATIONARY);
						break;
					case AC_M6HIGH_VAR:
						ConfidenceDispatcher.Trigger.M6HIGH_VAR.setLevel(-EventType.AC_M6HIGH_VAR.eventId);
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.M6HIGH_VAR);
						break;
					case AC_SIM_MAYBE_MOVING_INCAR:
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.AC_SIM_MAYBE_MOVING_INCAR);
						SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_SIM_MAYBE_MOVING_INCAR);
						break;
					case AGF_HARDBBRAKE:
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.HARDBRAKE);
						SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.HARDBRAKE);
						break;
					case AGF_RAPIDCHANGEINSPEED:
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.RAPIDCHANGEINSPEED);
						SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.RAPIDCHANGEINSPEED);
						break;
					case AGF_HARD_CORNERING:
					case AGF_CORNERING:
					case AGF_HARD_CORNERING_SHORT:
					case AGF_CORNERING_SHORT:
						SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.CORNERING);
						// Cornering always counts toward sleep confidence, but toward car
						// confidence only above 0.150 accumulated speed.
						if (MotionStates.accelState.accumulatedSpeed > 0.150) {
							ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.CORNERING);
						}
						break;
					case AC_M6NOTMOVING:
						if (Config.isUseNotMovingEvent) {
							// The first still window arms the not-moving timer; later ones only
							// score until it expires or is cancelled.
							if(!(timers.isRunning(sm.stateServer.maybeIncarNotMovingTimer))) {
								timers.schedule(sm.stateServer.maybeIncarNotMovingTimer, Config.maybeIncarNotMovingTime);
								sm.stateServer.notMovingCount = 0;
							}
							SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_M6NOTMOVING);
							ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.STATIONARY);
						}
						break;
					case TEL_CELLCHANGED:
						// Cell changes are ignored while the shake window runs.
						if(!(timers.isRunning(sm.stateServer.maybeIncarShakeTimer))) {
							ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.TEL_CELLCHANGE);
							SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.TEL_CELLCHANGE);
						}
						break;
					default:
					}
               }
            },
            /**
             * Entered after an accepted repVector; further repVectors add fixed points until the
             * phone stops or the vectors end.
             */
            MAYBE_INCAR_REPVECTORS(MAYBE_INCAR,31, R.color.DarkBlue)
            {
                @Override
                State onEnter(StateMachine sm)
                {
                	sm.stateServer.changeColor(colorId);
                    return this;
                }

				@Override
				void handleEvent(StateMachine sm, EventType e) {
					
					// Unsteady or high speed change readings reset the vector tracker and fall
					// back to MAYBE_INCAR_PROC.
					if ((GyroCornerDetector.state == GyroCornerDetector.STATE_HIGH_SPEED_CHANGE) ||
							(GyroCornerDetector.state == GyroCornerDetector.STATE_UNSTEADY) ){
						MotionStates.accelState.repVector.reset();
			            onExit(sm);
						sm.enterStates(MAYBE_INCAR_PROC);
					}
					int points = 0;
					switch(e)
					{
					case AC_REPVECTOR:
						if (MotionStates.gyroState.latestAngle < 1.4) {
							// Example: a repVector with latestAngle under 1.4 adds 30 points in
							// the post-trip window and 20 otherwise.
							if(timers.isRunning(gpsOutsideTimer) || timers.isRunning(confirmTripEndedTimer)) {
								points = 30;
							} else {
								points = 20;
							}
							ConfidenceDispatcher.Trigger.CHANGE_LEVEL.setLevel(points);
							SleepConfidenceTracker.ConfidenceEvent.CHANGE_LEVEL.setLevel(-points);
							ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.CHANGE_LEVEL);
							SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.CHANGE_LEVEL);
						} 
						break;
					case AC_STATIONARY:
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.SV_COMB);
			            onExit(sm);
			    		// Only gpsOutsideTimer selects the outside-timer child here;
			    		// confirmTripEndedTimer alone leads to MAYBE_INCAR_PROC.
			    		if(timers.isRunning(gpsOutsideTimer)) {
							sm.enterStates(MAYBE_INCAR_OUTSIDE_TIMER);
			    		} else {
			    			sm.enterStates(MAYBE_INCAR_PROC);
			    		}
						break;
					case AC_VARVEL_RATIO:
						// Counted only while consecVarRatioCount is above 0.
						if(MotionStates.accelState.consecVarRatioCount > 0) {
							ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.AC_ADD_VARVEL_RATIO);
							SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_ADD_VARVEL_RATIO);
						}
						break;
					case AC_NO_REPVECTOR:
						onExit(sm);
						sm.enterStates(MAYBE_INCAR_PROC);
						break;
					default:
                        parent.handleEvent(sm, e);
						break;
					}
				}
            },
            /**
             * Default child of MAYBE_INCAR; every event goes to the parent and it keeps the
             * parent's color.
             */
            MAYBE_INCAR_PROC(MAYBE_INCAR,32, R.color.Green)
            {
            	@Override
                State onEnter(StateMachine sm)
                {
            		return this;
                }
            	@Override
                void handleEvent(StateMachine sm, EventType e)
            	{
            		switch(e)
            		{
            		default:
                        parent.handleEvent(sm, e);
            		}
            	}
            },
            /**
             * Child of MAYBE_INCAR used in the post-trip window; it additionally scores var/vel
             * ratio events.
             */
            MAYBE_INCAR_OUTSIDE_TIMER(MAYBE_INCAR,33, R.color.DarkCyan)
            {
        	@Override
            State onEnter(StateMachine sm)
            {
				sm.stateServer.changeColor(colorId);
				return this;
            }
        	@Override
        	void onExit(StateMachine sm)
        	{
        	}
        	@Override
            void handleEvent(StateMachine sm, EventType e)
        	{
        		switch(e)
        		{
        		case AC_VARVEL_RATIO:
					if ((GyroCornerDetector.state == GyroCornerDetector.STATE_HIGH_SPEED_CHANGE) ||
							(GyroCornerDetector.state == GyroCornerDetector.STATE_UNSTEADY) ){
						MotionStates.accelState.repVector.reset();				
					} else {
						ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.AC_VARVEL_RATIO);
						SleepConfidenceTracker.calculate(SleepConfidenceTracker.ConfidenceEvent.AC_VARVEL_RATIO);
					}
					break;
        		default:
                    parent.handleEvent(sm, e);
        		}
        	}
        },
			/**
			 * Root for being in a car: reports driving events to the client, manages GPS updates
			 * and Bluetooth correlation, and leaves through INCAR_MAYBE_EXITING.
			 */
			INCAR(null, 18, 0)
            {
                @Override
                State onEnter(StateMachine sm)
                {
					// The variance window becomes amplWindowLen/m6winLen; for example 6000/2000
					// gives 3 instead of the 1 set by MAYBE_INCAR.
					MetricSyncDetector.WindowPeriod.VAR.set(Config.amplWindowLen/Config.m6winLen);
					MotionStates.waveletState.syncedVar.useInCarThreshold();
                	SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
                	MotionStates.accelState.onStop(2);
					MotionStates.fusionState.start(Config.m6winLen, -1);					
                	sm.serviceOper.startGyro();
					// Paused, so Bluetooth disconnects inside a car do not count as an expired
					// maybe-in-car period.
					timers.pause(sm.stateServer.bsMaybeInCarStateTimer);
                	long entryTime = System.currentTimeMillis();
                	double lat = sm.serviceMotion.locationStates.getLat();
                	double lng = sm.serviceMotion.locationStates.getLon();
                	sm.stateServer.accelerationStates.reset();
                    // Outside the post-trip window this starts a new trip and resets the score;
                    // inside it the earlier trip is resumed with TRIP_RESTART.
                    if(!(timers.isRunning(gpsOutsideTimer)) &&
        					!(timers.isRunning(confirmTripEndedTimer))) {
                    	EventBus.getDefault().post(new TripStarted());
                    	sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.TRIP_START, entryTime, lat, lng, -1, -1);
                    	if (Conf.isUseElnonexLicenseNumber) {
                    		Acra.trackReport("Starting trip confidenceLevel = " + ConfidenceDispatcher.confidenceLevel
                    				+ " platformSpeed = " + LocationStates.platformSpeed);
                    		ACRA.getErrorReporter().handleSilentException(null);
                    	}
                    	AppIf.get().tripScoreReset(entryTime, lat, lng);
        		        sm.stateServer.reportControlEvent(StateMachine.EventType.SUC_ACTIVATE);
                    } else {
        		        sm.stateServer.reportControlEvent(StateMachine.EventType.SUC_ACTIVATE_TEMP_FINISHED);
                    	sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.TRIP_RESTART, entryTime, lat, lng,
                                LocationStates.getRoundedPlatformSpeed(), LocationStates.getRoundedAccuracy());   
                	}
                    sm.serviceOper.startGps();
					// If no fix cancels gpsContFailedTimer first, its expiry stops the GPS.
					timers.schedule(sm.stateServer.gpsContFailedTimer, Config.gpsContFailedTime);
					if(Register.telematicsMode) {
						timers.schedule(sm.stateServer.gpsContTimer, -1L, Config.gpsContTime);
					}
					if (Config.isWaveletsEnabled)
						sm.serviceMotion.sensorStates.waveletTracker.start(-1, -1);
					if (Config.isBSassistedDetection) {
						// While bsIncarEntryTimer has not expired, a Bluetooth connect becomes the
						// last entry.
						timers.schedule(bsIncarEntryTimer, 18000);
					}
					if (sm.serviceMotion.bluetoothStates != null) {
						ConnectionEntry macEntry = sm.serviceMotion.bluetoothStates.getLastEntry();
						if (macEntry != null && 
								(System.currentTimeMillis() - macEntry.eventTime) < 150000L) {
							macEntry.incrementCorrelation();
						}
					}
					// Cleared so that only disconnects inside this trip can trigger
					// maybeExitFromIncar.
					sm.stateServer.lastBluetoothDevice = null;
					SmsReceiver smsReceiver = SmsReceiver.getInstance();
					if (smsReceiver != null) {
						// SMS receivers are registered for the trip and unregistered by endTrip.
						smsReceiver.registerReceivers();
					}
                	return this;
                }
                @Override
                void onExit(StateMachine sm)
                {
                	// Reset so the OUTSIDE states run their normal sleep logic after this trip.
                	movingTimeAfterIncar = 0;
                	timers.cancel(confirmTripEndedTimer);
                	timers.cancel(sm.stateServer.maybeExitTimer);
                	MotionStates.waveletState.syncedVar.useMaxNotMoving();
                	sm.serviceOper.stopGyro();
					timers.cancel(sm.stateServer.gpsContTimer);
					timers.cancel(sm.stateServer.gpsContFailedTimer);
					if (Config.isSupportBluetoothToggle) {
						timers.cancel(sm.stateServer.incarBluetoothTimer);
					}
					MotionStates.fusionState.stop(2);
					if (Register.isSignupConfirmed()) {
						// Clearing this lets endTrip run once when gpsOutsideTimer or a position
						// fix closes the trip.
						sm.stateServer.tripOngoing = false;
						sm.serviceOper.startGps();
					}
					// Opens the post-trip window: expiry in OUTSIDE or MAYBE_INCAR calls endTrip.
					timers.schedule(gpsOutsideTimer, Config.gpsOutsideTime);
					sm.serviceOper.wake();
					if (Config.isBSassistedDetection) {
						// bsIncarExitTimer marks the time right after leaving, when a disconnect
						// raises a device's correlation.
						timers.schedule(bsIncarExitTimer, Config.bsIncarExitTime);
					}
					if (Config.isWaveletsEnabled)
						sm.serviceMotion.sensorStates.waveletTracker.stop(2);
					if (Config.isSupportBluetoothToggle)
						sm.serviceMotion.bluetoothStates.stop();
			        sm.stateServer.reportControlEvent(StateMachine.EventType.SUC_DEACTIVATE);					
			        SleepConfidenceTracker.reset();

                }
                
                @Override
                void handleEvent(StateMachine sm, EventType e)
                {
                    GyroCornerDetector accelerationDetector = StateServer.serviceMotion.sensorStates.combinedState;
                    // Set for each consumed event; events left unconsumed are passed to
                    // reportControlEvent at the end.
                    boolean hasReacted = false;
                    switch (e)
                    {
                    case BS_CONNECTED:
                    	ConnectionEntry macEntry = (ConnectionEntry) e.getObj();
                    	
                        // Only connects before bsIncarEntryTimer expires are remembered.
                        if(!(timers.isExpired(bsIncarEntryTimer))) {
                        	sm.serviceMotion.bluetoothStates.setLastEntry(macEntry);
                        }
                        hasReacted = true;
                        break;
					case BS_DISCONNECTED:
						sm.stateServer.lastBluetoothDevice = (ConnectionEntry) e.getObj();
						// Only INCAR_STOPPED tries to leave at once; in INCAR_MAYBE_EXITING the
						// stored device is checked when that state is entered.
						if (sm.currentState == INCAR_STOPPED) {
							sm.stateServer.maybeExitFromIncar();
						}
						hasReacted = true;
                    	break;
                    case LS_MOVINGFAST:
                    case AC_NOVELCHANGE:
                    	hasReacted = true;
                    	break;
                    case AC_HIGH_VAR:
		                	// Exits only the current child and enters INCAR_MAYBE_EXITING, keeping
		                	// INCAR itself entered.
		                	if (sm.currentState != INCAR_MAYBE_EXITING)
		                	{
	                            sm.exitStates(sm.currentState, sm.currentState);
	                            sm.enterStates(INCAR_MAYBE_EXITING);
		                	}
                        	hasReacted = true;
                        break;   
                    case AGF_UNSTEADY:
                		sm.stateServer.changeColor(R.color.Beige);
	                	if (sm.currentState != INCAR_MAYBE_EXITING)
	                	{
                            sm.exitStates(sm.currentState, sm.currentState);
                            sm.enterStates(INCAR_MAYBE_EXITING);
	                	}
	                	hasReacted = true;
                        break;   
                    case AGF_HARDBBRAKE:
                    	{
                		// getLevel(true) gives the level sent with the event and used to shade the
                		// color.
                		int level = accelerationDetector.getLevel(true);
                		sm.stateServer.setColorWithLevel(R.color.Red, level);
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.HARD_BREAK, -1, -1, -1, level, -1);
						hasReacted = true;
                        break;
                    	}
                    case AGF_RAPIDCHANGEINSPEED:
                    	{
                		int level = accelerationDetector.getLevel(true);
                        sm.stateServer.setColorWithLevel(R.color.Brown, level);
                    	sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.RAPID_CHANGE_INSPEED, -1, -1, -1, level, -1);
                		hasReacted = true;
                        break;
                    	}
                    case AGF_HARD_CORNERING:
                    {
                    	sm.stateServer.generateRoughLocation();
                		int level = accelerationDetector.getLevel(true);
                        sm.stateServer.setColorWithLevel(R.color.BurlyWood, level);
                    	sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.HARD_CORNERING, -1, -1, -1, level, -1);
                		hasReacted = true;
                		stateCountA = 0;
                        exitNotMovingCount = 0;
                        break;
                    }
                    case AGF_CORNERING:
                    {
                    	sm.stateServer.generateRoughLocation();
                		int level = accelerationDetector.getLevel(true);
                        sm.stateServer.changeColor(R.color.YellowGreen);
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.CORNERING, -1, -1, -1, -1, -1);
                		hasReacted = true;
                		stateCountA = 0;
                        exitNotMovingCount = 0;
                        break;
                    }
                    case AGF_NEWLEVEL:
                    {
                		int level = accelerationDetector.getLevel(false);
                    	StateServer.notifyColorChange(level, false);
                    	// A zero level changes the display but is not sent to the client.
                    	if (level != 0)
                    		sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.NEWLEVEL, -1, -1, -1, level, -1);
                		hasReacted = true;
                        break;
                    }
                    case TEL_CALL_STATE_RINGING:
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.CALL_RECEIVED, -1, -1, -1, -1, -1);
						hasReacted = true;
                    	break;
                    case AGF_FORWARD:
                    {
                		int level = accelerationDetector.getLevel(true);
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.ACCELERATING, -1, -1, -1, level, -1);
                		sm.stateServer.setColorWithLevel(R.color.Aqua, level);
                		hasReacted = true;
                        break;
                    }
                    case AGF_BACKWARD:
                    {
                    	int level = accelerationDetector.getLevel(true);
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.BRAKING, -1, -1, -1, level, -1);
                		sm.stateServer.setColorWithLevel(R.color.Pink, level);
                		hasReacted = true;
                        break;
                    }
                    case TEL_CALL_STATE_OFFHOOK:
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.CALL_STARTED, -1, -1, -1, -1, -1);
						hasReacted = true;
                    	break;
                    case AGF_STEADY:
                    	sm.stateServer.changeColor(R.color.Blue);
                    	hasReacted = true;
                    	break;
                    case SME_SMS_MSG:
                    {
                    	int level = -1;
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.SMS_MSG_RECEIVED, -1, -1, -1, -1, level);
                    	// Send the notice first, then take the oldest queued message and offer a
                    	// reply dialog and an automatic reply for it.
                    	SmsInfo smsInfo = sm.stateServer.smsReceivers.messageQueue.dequeue();
                    	sm.stateServer.smsReceivers.launchReplyDialog(sm.serviceMotion, smsInfo);
                    	sm.stateServer.smsReceivers.sendAutoReply(sm.serviceMotion, smsInfo);
                    	hasReacted = true;
                    	break;
                    }
                    case SME_SCREEN_ON:
						// Screen-on is sent to the client but not consumed, so it also reaches
						// reportControlEvent; CALL_STATE_IDLE is treated the same way.
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.SCREEN_ON, -1, -1, -1, -1, -1);
                    	break;
                    case SME_SCREEN_OFF:
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.SCREEN_OFF, -1, -1, -1, -1, -1);
						hasReacted = true;
                    	break;
                    case TEL_CALL_STATE_IDLE:
						sm.serviceMotion.clientServerHdl.sendUpdate(ClientEvent.CALL_ENDED, -1, -1, -1, -1, -1);
                    	break;
                    case LS_POS_READY:
                    	{
                    		if(LogMsg.Mask.LocationStates.log)
                    			Log.i("LocationStates", "before stopExpensiveOper");
                    		sm.serviceOper.stopGps();
                    		hasReacted = true;
							if (Register.isSignupConfirmed()) {
                        		double lat = sm.serviceMotion.locationStates.getLat();
                        		double lng = sm.serviceMotion.locationStates.getLon();
                        		long timestamp = sm.serviceMotion.locationStates.getTimestamp();								
								sm.serviceMotion.clientServerHdl.sendUpdate(
										ClientEvent.TRIP_CONTINUED, timestamp, lat, lng,
										LocationStates.getRoundedPlatformSpeed(), LocationStates.getRoundedAccuracy());
								// A fix cancels gpsContFailedTimer, so the next
								// generateRoughLocation can start the GPS again.
								timers.cancel(sm.stateServer.gpsContFailedTimer);
                    		}
                    	}
                    	break;
                    default:
                    }
                    // Only timer expiries are checked here: the continuous GPS timer requests a
                    // location, the failed timer stops the GPS, and the Bluetooth toggle timer
                    // restarts Bluetooth.
                    if (hasReacted == false)
                    {
						switch (e) {
						case AC_TIMEOUT:
							hasReacted = true;
							if (e.eventId == sm.stateServer.gpsContTimer) {
								sm.stateServer.generateRoughLocation();
							} else if (e.eventId == sm.stateServer.gpsContFailedTimer) {
								sm.serviceOper.stopGps();
							} else if (Config.isSupportBluetoothToggle) {
								if (e.eventId == sm.stateServer.incarBluetoothTimer) {
									sm.serviceMotion.bluetoothStates.start();
								} else
									hasReacted = false;
							} else
								hasReacted = false;

						default:
						}
						// Everything not consumed above, including other timer expiries, is
						// reported to the screen lock controller.
						if (!hasReacted)
							sm.stateServer.reportControlEvent(e);
                    }
                }
            },
            /**
             * Driving child of INCAR; only a still reading changes it.
             */
            INCAR_MOVING(INCAR, 19, R.color.Blue)
            {
                @Override
                State onEnter(StateMachine sm)
                {
                	sm.stateServer.changeColor(colorId);
            		return this;
                }
                
                @Override
                void handleEvent(StateMachine sm, EventType e)
                {
                	switch (e)
                	{
                	case AC_NOTMOVING: 
                	{
                		// INCAR_MOVING has no exit work, so the sibling is entered directly
                		// without exitStates.
                		sm.enterStates(INCAR_STOPPED);
                		break;
                	}
                	default:
                    	parent.handleEvent(sm, e);
                	}
                }
            },
            /**
             * Stopped inside a car; staying still for inCarExitTime moves on to
             * INCAR_MAYBE_EXITING.
             */
            INCAR_STOPPED(INCAR, 20, R.color.White)
            {
                @Override
                State onEnter(StateMachine sm)
                {
                	if (LogMsg.Mask.UnfrequentMsg.log)
    					Log.d("StateServer","stateMachine INCAR_STOPPED = " + sm.stateServer.inCarStopExitTimer);
                	sm.stateServer.changeColor(colorId);
                	timers.schedule(sm.stateServer.inCarStopExitTimer, Config.inCarExitTime);
            		return this;
                }
                
                @Override
                void onExit(StateMachine sm)
                {	
                	timers.cancel(sm.stateServer.inCarStopExitTimer);
                }
                
                @Override
                void handleEvent(StateMachine sm, EventType e)
                {
                	switch (e)
                	{
                	case AC_TIMEOUT:
                		if (LogMsg.Mask.UnfrequentMsg.log)
                			Log.d("StateServer", "stateMachine received timeout event"
                        		+ " = " + timers.getName(e.eventId) + "state = " + sm.currentState);
                		if (e.eventId == sm.stateServer.inCarStopExitTimer)
                        {
                    		sm.exitStates(sm.currentState, this);
                            sm.enterStates(INCAR_MAYBE_EXITING);
                            break;
                        }
                		parent.handleEvent(sm, e);
                		break;
                	case AC_MAYBE_MOVING_INCAR:
                		// Any sign of movement returns to INCAR_MOVING and cancels the exit timer
                		// through onExit.
                		sm.exitStates(sm.currentState, this);
                		sm.enterStates(INCAR_MOVING);
                		break;
                	case AC_HIGH_VAR:
                	case AC_SHAKING:
                		sm.exitStates(sm.currentState, this);
                		sm.enterStates(INCAR_MOVING);
                		break;
                	default:
                    	parent.handleEvent(sm, e);
                	}
                }
            },
            /**
             * Checks whether the driver has left: exit evidence goes to
             * ConfidenceDispatcher.dispatchExit, while shaking or a stable Bluetooth disconnect
             * leaves INCAR at once.
             */
            INCAR_MAYBE_EXITING(INCAR, 25, R.color.Gray)
            {
                @Override
                State onEnter(StateMachine sm)
                {
                	// Confidence is reset so that only evidence collected here counts toward the
                	// exit.
                	ConfidenceDispatcher.reset();						
					sm.stateServer.changeColor(colorId);
					// The wavelet tracker runs here only when it is not already enabled for the
					// whole trip; onExit stops it under the same condition.
					if (!Config.isWaveletsEnabled)
                		sm.serviceMotion.sensorStates.waveletTracker.start(-1, -1);
					timers.schedule(sm.stateServer.maybeExitTimer, Config.inCarExitTime);
					stateCountA = 0;
                    exitNotMovingCount = 0;
                    // A disconnect recorded while stopped can end the trip as soon as this state
                    // is entered.
                    sm.stateServer.maybeExitFromIncar();
                    MotionStates.accelState.repVector.reset();

                    return this;
                }
                @Override
                void onExit(StateMachine sm)
                {
                	if (!Config.isWaveletsEnabled)
                		sm.serviceMotion.sensorStates.waveletTracker.stop(2);
					timers.cancel(sm.stateServer.maybeExitTimer);
					L.d("INCAR_MAYBE_EXITING %.6f, %.6f, %.6f, %d", new Object[] {
							Double.valueOf(MotionStates.gyroState.latestVar), 
							Double.valueOf(MotionStates.waveletState.stAlVar.variance), 
							Double.valueOf(MotionStates.waveletState.syncedVar.variance),
							Integer.valueOf(sm.stateServer.latestEvent.eventCode)
							});                	
                }
                @Override
                void handleEvent(StateMachine sm, EventType e)
                {
                	switch (e)
                	{
                	case AC_HIGH_VAR:
                    case AGF_UNSTEADY:
						ConfidenceDispatcher.dispatchExit(ConfidenceDispatcher.Trigger.INCAR_EXIT_UNSTEADY);
                		break;
					case AC_REPVECTOR:
						if ((GyroCornerDetector.state == GyroCornerDetector.STATE_HIGH_SPEED_CHANGE) ||
								(GyroCornerDetector.state == GyroCornerDetector.STATE_UNSTEADY) ){
							MotionStates.accelState.repVector.reset();				
						} else {
							int level = MotionStates.accelState.repVector.getSampleCount();
							if ( ((level == 3) && (MotionStates.accelState.gyroAngleSum < Config.gSum3)) || 
									((level == 4) && (MotionStates.accelState.gyroAngleSum < Config.gSum4)) ||
									((level == 5) && (MotionStates.accelState.gyroAngleSum < Config.gSum5)) ||
									((level == 6) && (MotionStates.accelState.gyroAngleSum < Config.gSum6)) ||
									((level == 7) && (MotionStates.accelState.gyroAngleSum < Config.gSum7)) ||
									((level == 8) && (MotionStates.accelState.gyroAngleSum < Config.gSum8)) ||
									((level == 9) && (MotionStates.accelState.gyroAngleSum < Config.gSum9)) ||
									((level == 10) && (MotionStates.accelState.gyroAngleSum < Config.gSum10))) {
								// Exit uses a negative level of 7 per sample; for example a count
								// of 5 gives -35.
								ConfidenceDispatcher.Trigger.CHANGE_LEVEL.setLevel(-(level * 7));
								ConfidenceDispatcher.dispatchExit(ConfidenceDispatcher.Trigger.CHANGE_LEVEL);
							}								
						}
						break;
                    case AGF_CORNERING:
                    case AGF_HARD_CORNERING:
                    	if (MotionStates.accelState.accumulatedSpeed > 0.15) {
    						ConfidenceDispatcher.dispatchExit(ConfidenceDispatcher.Trigger.INCAR_EXIT_CORNERING);
                    	}
                        break;
                	case ACW_SHAKING:
                	{
                		// Walking-type shaking leaves INCAR entirely, running both this onExit and
                		// INCAR.onExit.
                		sm.exitStates(sm.currentState, State.INCAR);
                		sm.enterStates(OUTSIDE, OUTSIDE_MOVING);
                		break;
                	}
                	case ACW_SLOWWALKING:
                		// Slow walking counts only when gyroscope variance is above 0.01.
                		if (MotionStates.gyroState.latestVar > 0.01) {
                			ConfidenceDispatcher.dispatchExit(ConfidenceDispatcher.Trigger.ACW_EXIT_SLOWWALKING);
                		}
                		break;
                	case ACW_BUMPS:
                		ConfidenceDispatcher.dispatchExit(ConfidenceDispatcher.Trigger.INCAR_EXIT_BUMPS);
                		break;
					case AC_NOTMOVING:
						ConfidenceDispatcher.dispatchExit(ConfidenceDispatcher.Trigger.INCAR_EXIT_NOTMOVING);
						exitNotMovingCount++;
						break;
					case AC_MAYBE_MOVING_INCAR:
						ConfidenceDispatcher.dispatchExit(ConfidenceDispatcher.Trigger.INCAR_EXIT_MAYBE_VAR);
						break;
					case BS_DISCONNECTED:
                        ConnectionEntry macEntry = (ConnectionEntry) e.getObj();
						// Only a disconnect that maybeIncrementCorrelation accepts from a stable device
						// leaves the car.
						if (!(sm.serviceMotion.bluetoothStates.maybeIncrementCorrelation(macEntry))) {
							break;
						}
						if (macEntry.isStable()) { 
							sm.exitStates(sm.currentState, State.INCAR);
			                sm.enterStates(OUTSIDE, OUTSIDE_MOVING);
						}
						break;
					default:
                    	parent.handleEvent(sm, e);
                	}
                }
            },
            /**
             * Low-power root with wake lock released and both motion sensors stopped; it is
             * entered through enterDeepSleep.
             */
            DEEP_SLEEP(null, 27, R.color.Red)
            {
            	@Override
                State onEnter(StateMachine sm)
                {
                	sm.stateServer.changeColor(colorId);
                	WakeLockHelper.release();
                	SensorReader.getInstance().stopGyro();
                	SensorReader.getInstance().stopAccel();
                	return this;
                }
            	@Override
                void onExit(StateMachine sm)
                {
            		WakeLockHelper.acquire();
            		SensorReader.getInstance().startAccel(SensorManager.SENSOR_DELAY_FASTEST);
                }
            	@Override
                void handleEvent(StateMachine sm, EventType e)
            	{
            		switch(e)
            		{
            		case BS_CONNECTED:
            			ConnectionEntry macEntry = (ConnectionEntry) e.getObj();
            			sm.stateServer.onBluetoothConnected(macEntry, sm);
            			break;   
            		case BS_DISCONNECTED:    
            			ConnectionEntry macEntry2 = (ConnectionEntry) e.getObj();
                        if(timers.isRunning(bsIncarExitTimer)) {
                        	sm.serviceMotion.bluetoothStates.maybeIncrementCorrelation(macEntry2);
                            timers.cancel(bsIncarExitTimer);
                        } else if (timers.isExpired(sm.stateServer.bsMaybeInCarStateTimer))  {
                        	sm.serviceMotion.bluetoothStates.maybeDecrementCorrelation(macEntry2);
                        }
                        if(LogMsg.Mask.ErrorMsg.log)
                        	Log.e("StateServer", "bs_disconnected occured while in DEEP_SLEEP");
                        break;
					default:
						// With Bluetooth detection off, any other event wakes the phone into
						// OUTSIDE_NOTMOVING; with it on, only a connect leaves this state.
						if (!(ApConfig.isBTbasedDetection)) {
							sm.exitStates(this, DEEP_SLEEP);
                            sm.enterStates(OUTSIDE, OUTSIDE_NOTMOVING);
						}
                		break;
                		
            		}
            	}
            };

            /**
             * Parent in the hierarchy, or null for a root; handlers forward unconsumed events to
             * it.
             */
            State parent;
            int code;
            /**
             * Resource id shown on entry; start() may change OUTSIDE_MOVING's via setColorId.
             */
            int colorId;

			State(State _parent, int _code, int _color)
            {
               parent = _parent;
               code = _code;
               colorId = _color;
            }

			/**
			 * Walks parent links to the root of this state, the same walk rootState does from the
			 * current state.
			 */
			public State getSuperState() {
				State category = this;
				while (category.parent != null) {
					category = category.parent;
				}
				return category;
			}

            abstract void handleEvent(StateMachine sm, EventType event);

            public int getCode()
            {
               return code;
            }

			public void setColorId(int colorId) {
				this.colorId = colorId;
			}

			/**
			 * Default keeps whatever currentState enterStates already set; only UNKNOWN relies on
			 * it.
			 */
			State onEnter(StateMachine sm)
            {
                return sm.currentState;
            }
            void onExit(StateMachine sm)
            {
            }
        }
        
        public State getCurrentStateOf()
        {
        	return currentState;
        }
        
        public State rootState()
        {
        	State state = currentState;
        	while (state.parent != null)
        		state = state.parent;
        	return state;
        }

        /**
         * currentState is set to the last state before the loop, and each onEnter's return value
         * replaces it, so a state overriding onEnter with return this leaves the last listed state
         * current. Callers list a root before its children; listing only a child enters it below
         * the parents still entered.
         */
        public synchronized void enterStates(State... states)
        {
        	prevState = currentState;
        	currentState = states[states.length - 1];
        	for (State state : states)
        	{
        		currentState = state.onEnter(this);
        	}
        	if(LogMsg.Mask.StateServer.log)
        	{
        		Log.d("StateServer", "enterState prevState = " + prevState + "-->"
        			    + " currentState = " + currentState
        			    + " latestEvent = " + stateServer.latestEvent);
        		L.d("enterState prevState = " + prevState + "-->"
    			    + " currentState = " + currentState
    			    + " latestEvent = " + stateServer.latestEvent);
        		
        	}    
        	// Each entry is logged with the previous state, the new state and the triggering event
        	// codes.
        	if (stateServer.sdCardCsv != null) {
        		stateServer.sdCardCsv.writeKey("stateEnter timestamp prevState currentState latestEvent",
        			MotionDataWriter.FlushMode.ST_BUFFER,
        			new double[] { prevState.getCode(), currentState.getCode(), stateServer.latestEvent.getCode() });
        	}
        }

        /**
         * Runs onExit from the given state up through throughTo, which must be that state or one
         * of its ancestors; example from INCAR_STOPPED through INCAR runs INCAR_STOPPED.onExit,
         * then INCAR.onExit.
         */
        public void exitStates(StateMachine.State from, StateMachine.State throughTo)
        {
            State state = from;
            while (true)
            {
                state.onExit(this);
                if (state == throughTo) break;
                state = state.parent;
            }
        }

    }
      
    public StateServer(ServiceMotion serviceMotion, MotionCommands someServiceOper, TimerScheduler timers, MotionDataWriter sdCardCsv)
    {
    	// Construction overwrites the static fields instance, timers and serviceMotion, and sets
    	// ready.
    	movingTimeAfterIncar = 0;
		this.sdCardCsv = sdCardCsv;
    	latestEvent = StateMachine.EventType.AC_IGNORE;
		stateMachine = new StateMachine(this, serviceMotion, someServiceOper);
		StateServer.serviceMotion = serviceMotion;

		locationManager = (LocationManager) serviceMotion.getSystemService(Context.LOCATION_SERVICE);

		color = Color.DKGRAY;
		powerManager = (PowerManager) serviceMotion.getSystemService(Context.POWER_SERVICE);
		ready = true;
		instance = this;
		StateServer.timers = timers;
		// No trip exists yet, so endTrip does nothing until INCAR.onExit clears this.
		tripOngoing = true;
		
		// Each register call returns the id later matched against AC_TIMEOUT events;
		// incarBluetoothTimer is registered only with Bluetooth toggle support, and its uses check
		// the same flag.
		commonTimer = timers.register(null, 3, "commonTimer");
		roughRoadTimer = timers.register(null, 3, "roughRoadTimer");
		moveDetectTimer = timers.register(null, 3, "moveDetectTimer");
		gpsIdleTimer = timers.register(null, 3, "gpsIdleTimer");
		maybeIncarShakeTimer = timers.register(null, 3, "maybeIncarShakeTimer");
		gpsOutsideTimer = timers.register(null, 3, "gpsOutsideTimer");
		gpsContTimer = timers.register(null, 5, "gpsContTimer");
		gpsContFailedTimer = timers.register(null, 3, "gpsContFailedTimer");
		inCarStopExitTimer = timers.register(null, 3, "inCarStopExitTimer");
		inCarShakingTimer = timers.register(null, 3, "inCarShakingTimer");
		confirmTripEndedTimer = timers.register(null, 3, "confirmTripEndedTimer");
		accelStartTimer = timers.register(null, 5, "accelStartTimer");
		maybeExitTimer = timers.register(null, 3, "maybeExitTimer");
		bsMaybeInCarStateTimer = timers.register(null, 16, "bsMaybeInCarStateTimer");
		if (Config.isSupportBluetoothToggle)
			incarBluetoothTimer = timers.register(null, 3, "incarBluetoothTimer");
		notMovingTimer = timers.register(null, 3, "notMovingTimer");
		bsIncarEntryTimer = timers.register(null, 16, "bsIncarEntryTimer"); 
		bsDeepSleepTimer = timers.register(null, 3, "bsDeepSleepTimer");
		maybeIncarEntryTimer = timers.register(null, 3, "maybeIncarEntryTimer");
		bsIncarExitTimer = timers.register(null, 3, "bsIncarExitTimer");
		maybeIncarStayTimer = timers.register(null, 3, "maybeIncarStayTimer");
		maybeIncarNotMovingTimer = timers.register(null, 3, "maybeIncarNotMovingTimer");
		if (LogMsg.Mask.UnfrequentMsg.log)
			Log.d("StateServer", "commongTimer = " + commonTimer + " moveDetectTimer = " + moveDetectTimer
					+ " gpsIdleTimer = " + gpsIdleTimer
					+ " roughRoadTimer = " + roughRoadTimer
					+ " gpsContTimer = " + gpsContTimer
					+ " inCarShakingExitTimer = " + inCarShakingTimer
					+ " inCarStopExitTimer = " + inCarStopExitTimer
					);
		pendingEvents = new ArrayList<SmsInfo>();
        AppIf.get().tripScoreInit();
    }

    
    public static StateServer getInstance()
    {
        return instance;
    }
    
    static void resetCounters()
    {
    	stateCountA = 0;
        exitNotMovingCount = 0;
    }

    public void start()
    {
    	// Timer expiries are routed through CallbackMessageHandler before the machine leaves INIT.
    	timers.setCallbackHandler(CallbackMessageHandler.instance);
    	ConfidenceDispatcher.init(this, serviceMotion, MotionStates.accelState);
    	SleepConfidenceTracker.init(this, serviceMotion, MotionStates.accelState);
    	Log.d("StateServer", "isHideColors = " + Config.isHideColors);
    	// Hidden colors show OUTSIDE_MOVING and the expensive-operation phase as magenta instead
    	// of black and cyan.
    	if (Config.isHideColors) {
    		StateMachine.State.OUTSIDE_MOVING.setColorId(R.color.Magenta);
    		ConfidenceDispatcher.Phase.EXPENSIVE_OPER_READY.setColorId(R.color.Magenta);
    	} else {
    		StateMachine.State.OUTSIDE_MOVING.setColorId(R.color.Black);
    		ConfidenceDispatcher.Phase.EXPENSIVE_OPER_READY.setColorId(R.color.Cyan);
    	}
    	WakeLockHelper.acquire();
    	sleepAlarm = new SleepAlarmManager(serviceMotion);
    	sleepAlarm.registerReceiver();
    	movingTimeAfterIncar = 0;
    	// Entering INIT starts calibration; this must follow the add calls because INIT's handler
    	// uses the sensor states.
    	stateMachine.enterStates(StateMachine.State.INIT);
    }

    public synchronized StateMachine.State getCurrentState()
    {
    	return stateMachine.currentState;
    }

    public void add(MotionStates sensorStates)
    {
    	this.sensorStates = sensorStates;
    	accelerationStates = sensorStates.combinedState;
    	// Registered here with the amplitude tracker, so this method must run before
    	// OUTSIDE_NOTMOVING_SLEEPING arms accelStopTimer.
    	accelStopTimer = timers.register(MotionStates.waveletState.stAlVar, 12, "accelStopTimer");
    }

    public void add(SmsReceiver smsReceivers)
    {
    	this.smsReceivers = smsReceivers;
    }

    public int getColor()
    {
    	return color;
    }

    private void endTrip()
    {
    	// Runs once per trip: INCAR.onExit clears tripOngoing and this method sets it again, so a
    	// second trigger does nothing.
    	if (tripOngoing) {
    		return;
    	}
    	if (Config.dirSetEnabled) {
    		accelerationStates.directionSet.reset();
    	}
    	tripOngoing = true;
    	serviceMotion.serviceOper.stopGps();
    	serviceMotion.serviceOper.sleep();
    	if (Register.isSignupConfirmed()) {
    		// The previous location and the fix timestamp are sent as the trip end point.
    		double lat = serviceMotion.locationStates.getPrevLat();
    		double lng = serviceMotion.locationStates.getPrevLon();
    		long timestamp = serviceMotion.locationStates.getFixTimestamp();
    		serviceMotion.clientServerHdl.sendUpdate(ClientEvent.TRIP_END, timestamp, lat, lng, -1, -1);
    	}
    	// Trip ending is confirmed only when this timer expires, which posts TripEnded.
    	timers.schedule(confirmTripEndedTimer, Config.confirmTripEndedTime);
    	SmsReceiver smsReceiver = SmsReceiver.getInstance();
    	if (smsReceiver != null) {
    		smsReceiver.unregisterReceivers();
    	}
    }

    /**
     * Same as setColorWithLevel with level 0.
     */
    public void changeColor(int newColor)
    {
    	setColorWithLevel(newColor, 0);
    }

    /**
     * Returns false only when color display is on and the color is unchanged; brown always
     * notifies, so repeated speed-change events re-send their level. If display is off it returns
     * true without changing anything.
     */
    public boolean setColorWithLevel(int colorRef, int level)
    {
    	boolean changed = true;
    	if (Config.collorDisplay) {
    		if (StateServer.colorRef == colorRef && StateServer.colorRef != R.color.Brown) {
    			changed = false;
    		} else {
    			color = serviceMotion.getResources().getColor(colorRef);
    			StateServer.colorRef = colorRef;
    			notifyColorChange(level, true);
    		}
    	}
    	return changed;
    }

    public static void notifyColorChange(int level, boolean isChangeColor)
    {
    	// Outside control mode, the activity is restarted with the new color flag and level only
    	// when ControlService is the top activity of the first running task.
    	if (!Config.controlAp) {
    		ActivityManager activityManager = (ActivityManager) serviceMotion.getSystemService(Context.ACTIVITY_SERVICE);
    		boolean isControlOnTop = activityManager.getRunningTasks(1).get(0).topActivity.getClassName()
    				.compareTo(ControlService.class.getName()) == 0;
    		if (isControlOnTop) {
    			ServiceMotion.activityIntent.putExtra("IS_CHANGECOLOR", isChangeColor);
    			ServiceMotion.activityIntent.putExtra("LEVEL", level);
    			serviceMotion.startActivity(ServiceMotion.activityIntent);
    		}
    	}
    }

    private static void reportControlEvent(StateMachine.EventType event)
    {
    	// Forwarded only in control mode with the reminder screen shown; senseUsageControl must
    	// have been set by add(ScreenLockController).
    	if (!Config.controlAp) {
    		return;
    	}
    	if (!ApConfig.isShowReminderScreen) {
    		return;
    	}
    	if (LogMsg.Mask.SUC.log)
    		Log.d("SenseUsageControl", "controlAp entry: ConfigControlAp = " + Config.controlAp + " event = " + event);
    	senseUsageControl.handleEvent(event);
    }

    /**
     * A color other than -1 only repaints and is not handed to the state machine; -1 passes the
     * event to the current leaf.
     */
    public synchronized void process(StateMachine.EventType e, int newColor)
    {
    	latestEvent = e;
    	if (Config.STAND_ALONE_METRIC) {
    		if (e == StateMachine.EventType.AC_VELCHANGE || e == StateMachine.EventType.AC_PHONEROTATED) {
    			changeColor(R.color.Yellow);
    		} else if (e == StateMachine.EventType.AC_UNKNOWN) {
    			changeColor(R.color.White);
    		}
    	}
    	if (newColor != -1) {
    		changeColor(newColor);
    	} else {
    		if (LogMsg.Mask.StateServer.log)
    			Log.d("StateServer", " process event = " + e);
    		stateMachine.currentState.handleEvent(stateMachine, e);
    	}
    }

	/**
	 * A fast GPS speed is accepted with high confidence, with more than 2 fast readings while
	 * gpsOutsideTimer runs, or with more than 3 otherwise; example: 3 readings is an outlier only
	 * outside that window.
	 */
	protected boolean isOutlierSpeed() {
		if (ConfidenceDispatcher.isHighConfidence()) {
			return false;
		} else if (timers.isRunning(gpsOutsideTimer) && LocationStates.getMovingFastCount() > 2) {
			return false;
		} else if (LocationStates.getMovingFastCount() > 3) {
			return false;
		}
		return true;
		
	}


	protected int getOptimumTimeInterval() {
		return 5;
	}
	
	/**
	 * Leaves INCAR for OUTSIDE_MOVING only if the last disconnected device is accepted by
	 * maybeIncrementCorrelation, is stable, and disconnected less than 10000 ms ago.
	 */
	protected void maybeExitFromIncar() {
		if (lastBluetoothDevice != null && stateMachine.serviceMotion.bluetoothStates != null
				&&stateMachine.serviceMotion.bluetoothStates.maybeIncrementCorrelation(lastBluetoothDevice) && lastBluetoothDevice.isStable()
				&& (System.currentTimeMillis() - lastBluetoothDevice.eventTime) < 10000) {
			// Leaving through INCAR runs INCAR.onExit, which opens the post-trip window.
			stateMachine.exitStates(stateMachine.currentState, StateMachine.State.INCAR);
            stateMachine.enterStates(StateMachine.State.OUTSIDE, StateMachine.State.OUTSIDE_MOVING);
		}
	}
		
	public void add(ScreenLockController senseUsageControl)
	{
		StateServer.senseUsageControl = senseUsageControl;
	}

	public void stop()
	{
		// Undoes the receiver registration and wake lock taken by start().
		if (sleepAlarm != null) 
			sleepAlarm.unregisterReceiver(ServiceMotion.getInstance());
		WakeLockHelper.release();
	}

	public static void setDetectionMode() {
		boolean mode = (!ApConfig.isMotionBasedDetection);
		// The message sent depends on whether motion-based detection is off; a failed send is only
		// logged.
		if (!CallbackMessageHandler.instance.sendEmptyMessage(mode ? 98 : 97)) {
			if(LogMsg.Mask.ErrorMsg.log)
				Log.e("UnlockingScreen", "sendEmptyMessage to callback failed");
		}
		
	}

	public static void setBTbaseDetection(boolean state) {
		BluetoothMonitor.enableAdapter(ApConfig.isBTbasedDetection);
	}
	
	public void exitFromDeepSleep() 
	{
		StateMachine.State rootState = stateMachine.rootState();
		// Only acts when the root is DEEP_SLEEP, then resumes in OUTSIDE_NOTMOVING.
		if(rootState == StateMachine.State.DEEP_SLEEP) {
			stateMachine.exitStates(stateMachine.currentState, rootState);
			stateMachine.enterStates(StateMachine.State.OUTSIDE, StateMachine.State.OUTSIDE_NOTMOVING);
		}
	}


	public void enterNotMovingSleep() {
		StateMachine.State rootState = stateMachine.rootState();
		StateMachine.State state = stateMachine.getCurrentStateOf();
		// Never sleeps during the post-trip window.
		if ( timers.isRunning(gpsOutsideTimer) || timers.isRunning(confirmTripEndedTimer)) {
			return;
		} 
		// From OUTSIDE_NOTMOVING the sleeping child is pushed on top; from any other state the
		// whole chain is left and OUTSIDE, OUTSIDE_NOTMOVING and the sleeping state are entered.
		if (state == StateMachine.State.OUTSIDE_NOTMOVING){
			stateMachine.enterStates(StateMachine.State.OUTSIDE_NOTMOVING_SLEEPING);
		} else {
			stateMachine.exitStates(stateMachine.currentState, rootState);
			stateMachine.enterStates(
				StateMachine.State.OUTSIDE, 
				StateMachine.State.OUTSIDE_NOTMOVING,
				StateMachine.State.OUTSIDE_NOTMOVING_SLEEPING);
		}
		// Cancelled after entry because OUTSIDE_NOTMOVING.onEnter may have just armed it.
		timers.cancel(notMovingTimer);
	}
	

	public void startLongOper() {
			StateMachine sm = this.stateMachine;
			// Without the GPS provider no polling starts; the event is scored and counted instead.
			if (!(sm.stateServer.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)))
			{
				ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.GPS_NOTAVAILABLE);
				LimitMsg.GpsIsOff.incLimitCount();
				return;
			}
	    	// Starts the GPS polling cycle that MAYBE_INCAR's timeout handler keeps alternating.
	    	timers.cancel(sm.stateServer.gpsIdleTimer);
            sm.serviceOper.startGps();
			timers.schedule(sm.stateServer.moveDetectTimer, Config.gpsMoveTime);
	}
	
	/**
	 * Ends the moveDetectTimer / gpsIdleTimer cycle and stops the GPS.
	 * MAYBE_INCAR.onExit calls this.
	 */
	public void stopLongOper() {
		StateMachine sm = this.stateMachine;
        timers.cancel(sm.stateServer.moveDetectTimer);
        timers.cancel(sm.stateServer.gpsIdleTimer);
    	sm.serviceOper.stopGps();
	}
	
	/**
	 * Does nothing while gpsContFailedTimer is running. LS_POS_READY cancels that timer, which
	 * lets the next call here arm it again. INCAR's timeout handler stops the GPS when it
	 * expires.
	 */
	public void generateRoughLocation() {
		   if (!timers.isRunning(gpsContFailedTimer)) {
               stateMachine.serviceOper.startGps();
               timers.schedule(gpsContFailedTimer, Config.gpsContFailedTime);
		   }
	}

	public boolean enterDeepSleep(boolean alwaysEnter) {
		boolean isActiveConnect = ConnectionEntry.hasActiveConnections();
		StateMachine sm = this.stateMachine;
		if(LogMsg.Mask.StateServer.log) {
			Log.d("StateServer", "enterDeepSleep state = " + sm.currentState 
    				+ " isActiveConnect = " + isActiveConnect);
		}
		
		// An active Bluetooth connection blocks deep sleep. In OUTSIDE_NOTMOVING the
		// notMovingTimer is rearmed so the state keeps being re-evaluated.
		if ( ApConfig.isBTbasedDetection && isActiveConnect ) {
			if (sm.currentState == StateMachine.State.OUTSIDE_NOTMOVING) {
    			timers.schedule(notMovingTimer, Config.notMovingTime);
    		}
			return false;
    	}
		// Beyond that, deep sleep needs motion-based detection off, Bluetooth-based detection on
		// and minVarStat not negative.
		if (!ApConfig.isMotionBasedDetection && !(Config.minVarStat < 0) && 
				(ApConfig.isMotionBasedDetection || ApConfig.isBTbasedDetection)) {
			
		       StateMachine.State rootState = sm.rootState();
		       // alwaysEnter skips the rest; otherwise the post-trip window and bsDeepSleepTimer
		       // must be idle and the root must be OUTSIDE.
		       if (alwaysEnter || !(timers.isRunning(gpsOutsideTimer)) && !timers.isRunning(confirmTripEndedTimer) &&
		    		   !(timers.isRunning(bsDeepSleepTimer)) && rootState == StateMachine.State.OUTSIDE) {
		       		// Leaves the whole current chain before entering the DEEP_SLEEP root.
		       		sm.exitStates(sm.currentState, rootState);
		       		sm.enterStates(StateMachine.State.DEEP_SLEEP);
		       		return true;
		       }
    	}
		return false;
	}

	/**
	 * Moves to MAYBE_INCAR on a Bluetooth connect from OUTSIDE or DEEP_SLEEP and records the
	 * device as the last entry.
	 */
	private void onBluetoothConnected(ConnectionEntry macEntry, StateMachine sm) {
    	if(LogMsg.Mask.UnfrequentMsg.log) {
    		Log.d("StateServer", "bluetooth connected event received macEntry.name = " + macEntry.deviceName);
    	}
		// Entries in connectionState 8 are ignored.
		if (macEntry.connectionState == 8) {
			return;
		}
		StateMachine.State rootState = sm.rootState();

		// Already in MAYBE_INCAR the current child is kept; from any other root the chain is left
		// for MAYBE_INCAR_PROC.
		if (rootState != StateMachine.State.MAYBE_INCAR) {
			sm.exitStates(sm.currentState, rootState);
			sm.enterStates(StateMachine.State.MAYBE_INCAR, StateMachine.State.MAYBE_INCAR_PROC);
		}
		if (serviceMotion.bluetoothStates != null) {
        	serviceMotion.bluetoothStates.setLastEntry(macEntry);
		}
    	// Each connect restarts bsMaybeInCarStateTimer. INCAR pauses it on entry, and once it has
    	// expired, disconnects are sent to maybeDecrementCorrelation.
    	timers.schedule(sm.stateServer.bsMaybeInCarStateTimer, 18000);
    	// A stable device also signals that the expensive operations may start.
    	if (macEntry.isStable()) {
    		ConfidenceDispatcher.dispatch(ConfidenceDispatcher.Trigger.EXPENSIVE_OPER_READY);
    	}
	}

}
