package obdatro;

import android.content.SharedPreferences;
import android.util.Log;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer;

/**
 * Variance metric. The variance of the incoming samples is computed per window and each
 * window variance is classified into an event kept in a sliding event window.
 *
 */
public class Metric1 extends MotionDetector {
	
	/**
	 * Running total of the values held in samples. pushVariance subtracts an evicted value before
	 * adding the new one, and stopAndReset clears it together with samples, so the two stay in
	 * step.
	 */
	private double sum = 0;

	/**
	 * recent per-window events, logged as varEventWindow
	 */
	public EventWindow eventWindow;

	private MotionDataWriter logger;
	private MotionDataWriter.FlushMode loggerChannel;
	
	//event determination thresholds
	private int eventCountThreshold;

	private String tag;
	private int windowTimerId;

	/**
	 * circular buffer of the most recent variance values
	 */
	private ArrayQueue<DoubleHolder> samples;
	
	/**
	 * windowSize - set in constructor.<br> Controls the number of samples included in the average
	 * calculation.
	 */
	private int windowSize;
	/**
	 * Per-window accumulators fed by addSample and cleared by resetState after each computeEvent,
	 * so one window's count, sum and sum of squares never carry into the next.
	 */
	private int tailCount;
	private int statCount;
	private double sumValues;
	private double sumSquares;
	
	private TimerScheduler timerService;

	/**
	 * lowest variance accumulated so far while stationary
	 */
	private float minVarStatAdjusted = Config.minVarStat;
	
	//adjust the config using current device metric1 variance values
	public void adjustConfig() {
		// A positive minVarStat means calibration has finished, since the block below sets it
		// positive, so every later call returns here.
		if (Config.minVarStat > 0) return;

		double var = MotionStates.waveletState.stAlVar.variance;
		if (Double.isNaN(var)) return;
		if (Config.minVarStat < 0) {
			// Windows under VAR_CHECK_TRESHOLD count toward a continuous stationary stretch, and any
			// window at or above it restarts the count.
			if (var < Config.VAR_CHECK_TRESHOLD) {
				statCount++;
				// minVarStatAdjusted starts from Config.minVarStat. While that is negative, the
				// first positive variance replaces it, and an exact zero never does.
				if (minVarStatAdjusted < 0 &&
					var > 0) {
					//one time only store any nonzero variance for this device 
					minVarStatAdjusted = (float)var;
				}
				if (var < minVarStatAdjusted)
					minVarStatAdjusted = (float)var;
			} else {
				//seems to be usable only if we get a continuous stretch of it
				statCount = 0;
			}
			//insure our stat composition is truly continuous
			if (statCount >= Config.maxStatCount) {
				float minVar = minVarStatAdjusted;
				// The floor keeps minVar above 0.0005, so the denominator below stays positive. If
				// no positive variance was seen, the still-negative value is also lifted to the
				// floor.
				if (minVarStatAdjusted < 0.00097F) {
					minVar = 0.00097F;
				}
				Config.minVarStat = minVar;
				// Example: minVar 0.001 gives 0.001 * (0.002 / 0.0005) = 0.004. The factor falls
				// toward 2 as minVar grows, so 0.01 gives about 0.0211.
				float varNotMoving = minVar * (minVar * 2 / (minVar - 0.0005F));
				
				//adjust thresholds to new lowest value harvested for this device
				float delta = varNotMoving - Config.varNotMovingInCar;
				// Both thresholds shift by the same delta, so their distance from
				// varNotMovingInCar does not change.
				Config.minVarMoving += delta;
				Config.max_ac_sb_notmoving += delta;
				Config.varNotMovingInCar = varNotMoving;
				Config.varNotMovingMaybeInCar = varNotMoving + 0.0027F;

				//use the max not-moving threshold for the metric1 variance
				MotionStates.waveletState.stAlVar.useMaxNotMoving();

				//persist all these to shared prefs so always get the device specific value
				SharedPreferences.Editor editor = Config.debugSettings.edit();
				// The values are stored as strings, so whatever reads them back must parse them.
				// commit writes synchronously before returning.
				editor.putString("minVarStat", String.valueOf(Config.minVarStat));
				editor.putString("minVarMoving", String.valueOf(Config.minVarMoving));
				editor.putString("max_ac_sb_notmoving", String.valueOf(Config.max_ac_sb_notmoving));
				editor.putString("varNotMovingInCar", String.valueOf(Config.varNotMovingInCar));
				editor.putString("varNotMovingMaybeInCar", String.valueOf(Config.varNotMovingMaybeInCar));
				editor.commit();
			}
		}
		// This logs on every call that passes the first two checks, whether calibration has
		// finished or not.
		if (LogMsg.Mask.UnfrequentMsg.log) Log.d(tag, "config adjust minVarStat = "+ minVarStatAdjusted +
				" statCount = "+statCount+" Config.minVarStat = "+Config.minVarStat +
				" varNotMovingInCar = "+Config.varNotMovingInCar + " max_ac_sb_notmoving = "+ Config.max_ac_sb_notmoving);
	}

	/**
	 * constructor.
	 *
	 * @param windowSize length of the event window
	 */
	Metric1(String tag, int windowSize,
			MotionDataWriter loggerParam,
			MotionDataWriter.FlushMode loggerChannelParam,
			TimerScheduler timerService) {
		this.tag = tag;
		this.logger = loggerParam;
		this.loggerChannel = loggerChannelParam;

		// The windowSize argument sizes only the event window. The variance sample queue is fixed
		// at two entries below.
		this.eventWindow = new EventWindow(windowSize);
		//default value
		this.movingThreshold = Config.max_ac_sb_notmoving;
		this.windowSize = 2;
		this.samples = new ArrayQueue<DoubleHolder> (DoubleHolder[].class, DoubleHolder.class, this.windowSize);
		this.timerService = timerService;
		this.windowTimerId = timerService.register(this, 12, "varWindowEndTimer");
		this.resetState();
	}
	
	public void addSample(double var) {
		// Samples that arrive while stopped are dropped.
		if (!isRunning()) return;
		sumValues += var;
		sumSquares += (var * var);
		tailCount++;
	}
	
	@Override
	void resetState() {
		tailCount = 0;
		sumValues = 0;
		sumSquares = 0;
	}

	@Override
	public void onEnd() {
		this.requestEnd();
		
	}

	public void stopAndReset(int reason) {
		// Only reason 2 clears the accumulated values and the variance history. Other reasons stop
		// the detector but keep them for the next start.
		if (reason == 2) {
			samples.makeEmpty();
			resetState();
			variance = 0;
			windowMean = 0;
			meanValue = 0;
			totalSum = 0;
			sum = 0;
		}
		// start creates the timer only when it is given a real period, so it is cancelled only in
		// that case.
		if (isInitialized) this.timerService.cancel(windowTimerId);
		goOffline();
	}	
	
	/**
	 * windowMean of var values, set in pushVariance()
	 */
	double windowMean = 0;
	double meanValue = 0;
	double totalSum = 0;
	
	/**
	 * variance - set in computeEvent().
	 */
	public double variance = 0;
	
	/**
	 * the module starts in a report not enabled state, must call this to go into motion detection mode.
	 */
	public synchronized void start(int msec, int eventCountThreshold) {
		// An msec of -1 starts no window timer, so windows can then end only through the event
		// count threshold in getEvent.
		if (msec != -1) {
			this.isInitialized = true;
			//assume it is ok to cancel any pending event
			this.timerService.cancel(windowTimerId);
			this.timerService.schedule(windowTimerId, -1L, msec);
		} else {
			this.isInitialized = false;
		}
		this.eventCountThreshold = eventCountThreshold;
		goOnline();
	}
	
	
	public StateServer.StateMachine.EventType getEvent() {
		StateServer.StateMachine.EventType calcEvent = StateServer.StateMachine.EventType.AC_IGNORE;
		if (!isRunning()) return calcEvent;
		boolean didEnd = consumeEnd();
		if (!didEnd) {
			//not yet at end of window so take a break
			if (eventCountThreshold == -1)
				return calcEvent;
			// A window closes early once it holds more than eventCountThreshold samples. A
			// threshold of -1 disables this and leaves only the timer.
			if(tailCount <= eventCountThreshold)
				return calcEvent;
		}
		//end of window or minimum event count reached
		return computeEvent();
	}
	
	public StateServer.StateMachine.EventType computeEvent() {
		if (LogMsg.Mask.Metric1Msg.log) Log.d(tag, " entry to getEvent tail = "+tailCount);
		// A window of fewer than two samples has no sample variance, so it is dropped and the
		// variance history keeps its values.
		if (tailCount < 2) {
			resetState();
			return StateServer.StateMachine.EventType.AC_IGNORE;
		}
		this.isPending = true;
		StateServer.StateMachine.EventType calcEvent;

		// Sample variance with an n - 1 divisor. Example: samples 1, 2, 3 give sum 6, squares 14
		// and mean 2, so (14 - 3*4) / 2 = 1.
		meanValue = sumValues/tailCount;
		totalSum = sumValues;
		variance = (sumSquares - tailCount*meanValue*meanValue) /(tailCount - 1);
		// The new variance is recorded before findMostFrequent, so the window just closed takes
		// part in the vote.
		this.pushVariance(variance);
		//on end of window
		//propagate event higher up if in a stable state, based on event window
		calcEvent = eventWindow.findMostFrequent(StateServer.StateMachine.EventType.AC_SS_UNKNOWN,
												Config.varWindowCnt,
												Config.minIdenticalEventCnt);
		if (LogMsg.Mask.Metric1Msg.log) Log.d(tag, "process: calcEvent = " + calcEvent +
				" varEventWindow = "+eventWindow);
		// The reset comes last because recordValue logs the closed window's tail count and sums.
		resetState();
		return calcEvent;
	}
	
	public int getTailCount() {
		return tailCount;
	}
	
	/**
	 * circular window of the most recent per-window events.
	 */
	public class EventWindow {
		int winCount = 0;
		/**
		 * windowPtr - next element to update.
		 */
		int windowPtr;
		
		/**
		 * windowLength - number of records in the window.
		 * 
		 */
		int windowLength;
		
		/**
		 * events recorded in the window
		 */
		private StateServer.StateMachine.EventType windowEvents[];
		
		public EventWindow(int length) {
			this.windowLength = length;
			windowEvents = new StateServer.StateMachine.EventType[length];
			windowPtr = 0;
			for (int i = 0; i < length; i++) {
				windowEvents[i] = StateServer.StateMachine.EventType.AC_SB_UNKNOWN;
			}
		}
		
		public StateServer.StateMachine.EventType findMostFrequent(StateServer.StateMachine.EventType defaultEvent, int ...cnt) {
			StateServer.StateMachine.EventType windowEvent;
			StateServer.StateMachine.EventType calcEvent = StateServer.StateMachine.EventType.AC_IGNORE;
			int inspectCnt = 0;
			int cnt1 = cnt[0];
			// With only one count given, the threshold stays 0 and the first check below always
			// passes.
			if (cnt.length > 1) inspectCnt = cnt[1]; //if specified apply threshold
			int localWindowPtr = windowPtr;
			int texting = 0;
			int cmdrIgnoreCnt = 0;
			int cmdrUnstableCnt = 0;
			int notMovingCnt = 0;
			int movingInCarCnt = 0;

			// Walks backwards from the newest entry. windowPtr points at the next slot to write,
			// so the first step back reaches the latest event.
			for (int cnt2        = 0 ; cnt2 < cnt1; cnt2++) {
				localWindowPtr = wrapIndex(localWindowPtr - 1);
				windowEvent = getEventAt(localWindowPtr);
				switch(windowEvent) {
				case AC_SB_NOTMOVING:
					notMovingCnt++;
					break;
				case AC_SB_MOVINGINCAR:
					movingInCarCnt++;
					break;
				case AC_SB_MOVINGOUTSIDE:
					cmdrUnstableCnt++;
					break;
				case AC_SB_TAPPING:
					texting++;
					break;
				default:
					//just to keep find bugs happy
					break;
				}
			}
			// This order sets the priority when several counts reach the threshold: in car first,
			// then not moving, then high variance.
			if (movingInCarCnt >= inspectCnt) {
				calcEvent = StateServer.StateMachine.EventType.AC_MAYBE_MOVING_INCAR;
			} else if (notMovingCnt >= inspectCnt) {
				calcEvent = StateServer.StateMachine.EventType.AC_NOTMOVING;
 			} else if (cmdrUnstableCnt >= inspectCnt) {
				calcEvent = StateServer.StateMachine.EventType.AC_HIGH_VAR;
			} else {
				calcEvent = StateServer.StateMachine.EventType.AC_IGNORE;
			}
			
			if (LogMsg.Mask.Metric1Msg.log)
				Log.d(tag, "findMost: windowPtr = "+this.windowPtr+" event = "+calcEvent);
			calcEvent.setObj(this);
			return calcEvent;
		}
		
		public void recordValue(double value) {
			
			StateServer.StateMachine.EventType me = StateServer.StateMachine.EventType.AC_SB_UNKNOWN;
			
			if (ApConfig.simulateDriving) {
				me = StateServer.StateMachine.EventType.AC_SB_MOVINGINCAR;
			} else if (value > 2.5) {
				me = StateServer.StateMachine.EventType.AC_SB_MOVINGOUTSIDE;
			} else if (value < 0.5 &&
					value >= movingThreshold &&
					Config.useWaveletForTexting) {
				me = StateServer.StateMachine.EventType.AC_SB_TAPPING;
			} else if (value < movingThreshold) {
				me = StateServer.StateMachine.EventType.AC_SB_NOTMOVING;
			}  else {
				me = StateServer.StateMachine.EventType.AC_SB_MOVINGINCAR;
			}
			
			windowEvents[windowPtr] = me;

			windowPtr = wrapIndex(++windowPtr);

			if (logger != null)
				logger.writeKey("M1 Var timestamp var bEventCode tail totalSum totalSumSquare winCount",
						loggerChannel, 
						new double[] {value, 
						me.getCode(),
						tailCount,
						sumValues,
						sumSquares,
						winCount});
			if (LogMsg.Mask.Metric1Msg.log) Log.i(tag, "metric1 placeValue var = "+value + " event = "+me +
					" winCount = "+winCount);
			winCount++;
		}
		
		/**
		  * wrap the position pointer
		  * @param ptr
		  * @return
		  */
		public int wrapIndex(int ptr) {
			// This is correct only for a single step past either end, which is the most
			// recordValue and findMostFrequent ever move.
			if (ptr < 0) return windowLength - 1;
			if (ptr >= windowLength) return 0;
			return ptr;
		}
		
		/**
		 * returns the event stored at the given index
		 *
		 */
		public StateServer.StateMachine.EventType getEventAt(int ptr) {
			return windowEvents[ptr];
		}
	}

	/**
	 * variance threshold below which a window counts as not moving.
	 */
	private float movingThreshold;
	
	/**
	 * movingThreshold is a copy, so after the Config threshold changes one of these setters must
	 * be called again for recordValue to see the new value.
	 */
	public void useMaxNotMoving() {
		this.movingThreshold = Config.max_ac_sb_notmoving;
	}
	
	public void useInCarThreshold() {
		this.movingThreshold = Config.varNotMovingInCar;
	}
	/**
	 * public event count variable used to allow fine control over analysis highly useful for debugging.
	 *
	 */
	public int publicEventCount = 0;

	public void pushVariance(double var) {
		// When both slots are used, the oldest value leaves the running sum before it is
		// overwritten.
		if (! samples.isNotFull()) {
			//adjust window sum for left side which is about to get clobbered
			DoubleHolder evict = samples.dequeue();
			sum -= evict.value;
		}
		DoubleHolder holder = samples.getNextObj();
		holder.value = var;
		sum += holder.value;
		// This divides by windowSize even before the queue fills, so the first value after a reset
		// yields half of itself: 0.004 gives a mean of 0.002.
		windowMean = (sum / windowSize );
		eventWindow.recordValue(var);
	}

}
