/*
 * Turns a stream of sensor sample magnitudes into periodic motion events. onSample writes each
 * magnitude into a 256-slot ring buffer, runs either all five FIR filters or only the fourth over
 * the newest samples with convolve, divides each output by its scale and feeds its square into
 * that filter's 128-entry RmsWindow, whose RMS becomes the matching waveletNValue field. getEvent
 * does nothing until consumeEnd reports a window end. It then logs the five values, ignores the
 * first three ended windows, and tests value bands with consecutive-window counters to return
 * bumps, shaking, slow walking or AC_IGNORE. start must bring the detector online before either
 * method acts, and stop with reason 2 or resetState clears the shared buffers and counters.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.states.StateServer;

/**
 * Runs a bank of wavelet filters over the sample magnitude, keeps the RMS of each
 * filter output and derives bump, shaking and slow walking events from them.
 *
 */
public class WaveletMetric extends MotionDetector {
	String tag = "Wavelets";
	
	//size of signal buffer
	//MUST NOT BE SMALLER THAN FILTER CNT	
	private int sampleCount = 0;
	/**
	 * Holds the most recent magnitudes. convolve wraps at index 255 by a literal, so this length
	 * and that literal must change together, and the buffer must be at least as long as the
	 * longest tap table.
	 */
	private double[] ringBuffer = new double[256];
	/**
	 * Index the next sample is written to; the newest sample is at ringPos - 1, wrapping to 255.
	 */
	private int ringPos = 0;
	/**
	 * One RMS window per filter, each covering that filter's last 128 squared outputs.
	 */
	private RmsWindow rmsWindow1 = new RmsWindow(128);
	private RmsWindow rmsWindow2 = new RmsWindow(128);
	private RmsWindow rmsWindow3 = new RmsWindow(128);
	private RmsWindow rmsWindow4 = new RmsWindow(128);
	private RmsWindow rmsWindow5 = new RmsWindow(128);
	private MotionDataWriter listener;
	private MotionDataWriter.FlushMode listenerTag;	
	private TimerScheduler timerService;
	/**
	 * Id from timerService.register, used by start and stop to schedule and cancel the window
	 * timer.
	 */
	private int windowTimerId;
	
	@Override
	public void onEnd() {
		this.requestEnd();
	}

	
	/**
	 * selects the filters to run: -1 all five, 1 only the fourth.
	 */
	private final int direction;
	/**
	 * Consecutive evaluated windows inside the bump band; any other evaluated window sets it back
	 * to zero.
	 */
	private int bumpCount;
	/**
	 * Consecutive evaluated windows inside the shaking band, reset the same way as bumpCount.
	 */
	private int shakeCount;
	/**
	 * Ended windows since the last reset; getEvent evaluates nothing until this reaches 4.
	 */
	private int warmupCount;

	/**
	 * Only registers the timer; start must be called to schedule it and go online.
	 */
	WaveletMetric(String tag,
				  MotionDataWriter listenerParam,
				  MotionDataWriter.FlushMode listenerTag,
				  float accWaveletLowThreshold,
				  TimerScheduler timerService,
				  int directionParam) {
		this.listener = listenerParam;
		this.listenerTag = listenerTag;
		this.timerService = timerService;
		this.tag = tag;
		if (LogMsg.Mask.UnfrequentMsg.log) Log.d(tag, "entry Wavelets constructor");
		
		this.direction = directionParam;
		this.windowTimerId = timerService.register(this, 12, "waveWindowEndTimer");

		resetState();
	}

    /**
     * A msec of -1 schedules no timer and clears isInitialized, so stop will not try to cancel
     * one. Any other value cancels a pending timer before scheduling with period msec.
     */
    public void start(int msec, int eventCountThreshold) {
		if (msec != -1) {
			this.isInitialized = true;
			//assume it is ok to cancel any pending event
			this.timerService.cancel(windowTimerId);
			this.timerService.schedule(windowTimerId, -1L, msec);
		} else {
			this.isInitialized = false;
		}
		goOnline();
    }
    
	/**
	 * The timer is cancelled only if start scheduled one. Only reason 2 clears buffers and
	 * counters; other reasons keep them, so a later start resumes from the old state.
	 */
	public void stop(int reason) {
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d(tag, "entry stop()");
		if (isInitialized) this.timerService.cancel(windowTimerId);
		if (reason == 2) {
	        resetState();
		}
		goOffline();
	}
    
	@Override
	public void resetState() {
		shakeCount = 0;
		bumpCount = 0;
		warmupCount = 0;
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d(tag, "entry reset");
        for (int i = 0; i < ringBuffer.length; i++) {
        	ringBuffer[i] = 0;
        }
        ringPos = 0;
        sampleCount = 0;
        rmsWindow1.clear();
        rmsWindow2.clear();
        rmsWindow3.clear();
        rmsWindow4.clear();
        rmsWindow5.clear();
	}

	/**
	 * Samples are dropped while not running. A direction other than -1 or 1 stores the sample but
	 * updates no RMS value.
	 */
	public void onSample(SensorSample samp) {
		final StateServer.StateMachine.EventType event = StateServer.StateMachine.EventType.AC_IGNORE;
		if (!isRunning()) {
			return;
		}

		double value = samp.magnitude;
		ringBuffer[ringPos++] = value;
		// After the write and wrap, ringPos points at the oldest slot, and convolve starts reading
		// from the slot just before it.
		ringPos %= ringBuffer.length;		
		if (direction == -1) {
			// Each output is divided by its filter's scale before squaring, so the getEvent
			// thresholds apply to scaled values.
			double output = convolve(filterTaps1);
			output = output / scale1;
			double output2 = convolve(filterTaps2);
			output2 = output2 / scale2;
			double output3 = convolve(filterTaps3);
			output3 = output3 / scale3;
			double output4 = convolve(filterTaps4);
			output4 = output4 / scale4;
			double output5 = convolve(filterTaps5);
			output5 = output5 / scale5;
			wavelet1Value = rmsWindow1.addSquare(output);
			wavelet2Value = rmsWindow2.addSquare(output2);
			wavelet3Value = rmsWindow3.addSquare(output3);
			wavelet4Value = rmsWindow4.addSquare(output4);
			wavelet5Value = rmsWindow5.addSquare(output5);
		} else if (direction == 1){
			double output4 = convolve(filterTaps4);
			output4 = output4 / scale4;
			wavelet4Value = rmsWindow4.addSquare(output4);
		}

	}

	/**
	 * Returns AC_IGNORE unless running and consumeEnd returns true, so calls between window ends
	 * change no counters.
	 */
	public StateServer.StateMachine.EventType getEvent() {
		StateServer.StateMachine.EventType calcEvent = StateServer.StateMachine.EventType.AC_IGNORE;
		if (!isRunning()) {
			return calcEvent;
		}
		boolean didEnd = consumeEnd();
		if (!didEnd) return calcEvent;
			// Set before every return below, the warm-up return included.
			this.isPending = true;
			if (LogMsg.Mask.Wavelets.log) {
				Log.d(tag,
					" WAVELET VALUES w1pw, w2pw, w3pw, w4pw, w5pw "+
					" 1@ @ @ = "+wavelet1Value+
					" 2#0#0# = "+wavelet2Value+
					" 3!!!!! = "+wavelet3Value+
					" 4$$$$$ = "+wavelet4Value+
					" 5^^^^^ = "+wavelet5Value);
			}
			// Written whenever a listener is set, even during warm-up.
			if (listener != null)
				listener.writeKey("WAVELET VALUES w1pw, w2pw, w3pw, w4pw, w5pw eventCode",
				listenerTag,
				new double[] {wavelet1Value, wavelet2Value, wavelet3Value, wavelet4Value, wavelet5Value});
			
			// warmupCount takes the values 1, 2 and 3 on the first three ended windows, which
			// return here without touching bumpCount or shakeCount. The RMS windows are also still
			// partly zero then, because addSquare divides by the full size.
			warmupCount++;
			if (warmupCount < 4) {
				calcEvent = StateServer.StateMachine.EventType.AC_IGNORE;
				//skip the first windows while the filters warm up
				return calcEvent;
			}
			
			// Bump band: w4 strictly between 0.4 and 0.7 and w1 strictly between 0.7 and 1.7. If
			// ended windows 4 to 7 all match, bumpCount reaches 4 on window 7 and ACW_BUMPS is
			// returned from then on, for as long as the run lasts.
			if (wavelet4Value > 0.4 && wavelet4Value < 0.7 && wavelet1Value < 1.7 && wavelet1Value > 0.7) {
				bumpCount++;
				if (bumpCount >= 4) {
					calcEvent = StateServer.StateMachine.EventType.ACW_BUMPS;
				}
			} else {
				bumpCount = 0;
			}

			// Shaking needs six consecutive windows with both w2 and w3 above 1.5. Because it is
			// tested after bumps, it replaces ACW_BUMPS when both fire in the same window.
			if (wavelet3Value > 1.5 && wavelet2Value > 1.5) {
				shakeCount++;
				if (shakeCount >= 6) {
					calcEvent = StateServer.StateMachine.EventType.ACW_SHAKING;
				}
			} else {
				shakeCount = 0;
			}
			
			// Slow walking is tested only when neither counter produced an event, and it needs no
			// run of windows.
			if (calcEvent == StateServer.StateMachine.EventType.AC_IGNORE) {
				if (wavelet1Value > 1.7 && wavelet1Value < 3.0 &&
						wavelet2Value > 1.0 && wavelet2Value < 5.0) {
					calcEvent = StateServer.StateMachine.EventType.ACW_SLOWWALKING;
				} 
			}

			return calcEvent;

	}

	/**
	 * Tap 0 multiplies the newest sample and tap k the sample k steps older, walking backwards and
	 * wrapping from -1 to 255. With ringPos 2, the taps read indices 1, 0, 255, 254 and so on.
	 * After a reset, slots not yet written are zero, so early outputs use zeros for the missing
	 * history.
	 */
	private double convolve(double filterTaps[]) {
		int bufferpos = ringPos - 1;
		double output = 0;
		for (int tap =0; tap < filterTaps.length; tap++) {
			if (bufferpos < 0) bufferpos = 255;
			output += filterTaps[tap] * ringBuffer[bufferpos--];
		}
		
		return output;
	}
	
	/**
	 * Fixed ring of squared values whose RMS is taken over all size slots, including zeros not yet
	 * overwritten.
	 */
	class RmsWindow {
		int size;
		double[] buffer;
		int pos;
						
		public RmsWindow(int size) {
			this.size = size;
			this.buffer = new double[size];
			clear();
		}

		public void clear() {
			pos = 0;
			for (int i = 0; i < size; i++) {
				buffer[i] = 0;
			}
		}
		
		/**
		 * Sums the whole buffer on every call rather than keeping a running total. Dividing by
		 * size rather than by the count written understates the RMS until the ring fills: after a
		 * clear, a first output of 2 gives sqrt(4/128), about 0.177.
		 */
		public double addSquare(double v) {
			buffer[pos] = v*v;
			// Evaluates to (pos + 1) % size; the assignment overwrites the increment's own write.
			pos = ++pos % size;
			double total = 0;
			for (int i = 0; i < buffer.length; i++)
				total += buffer[i];
			return Math.sqrt(total/size);//RMS
		}
	
	}
	
	/**
	 * Latest RMS of each filter, written only by onSample and read by getEvent; each starts at
	 * zero.
	 */
	private double wavelet1Value, wavelet2Value, wavelet3Value, wavelet4Value, wavelet5Value;
	
	/**
	 * FIR coefficient tables, one per filter. convolve applies each to the newest samples, so
	 * every table must fit within the 256-slot ring buffer.
	 */
	private double[]
			filterTaps1 = {
				-0.0009786205289005474, -0.001159804608502795, -0.0013464929132229826,
				-0.0015342513641157156, -0.001717750257074423, -0.0018907675423149026, -0.0020462222179910635,
				-0.0021762418334913517, -0.0022722675260517626, -0.0023251992212498813, -0.002325582610422618,
				-0.0022638382815158343, -0.002130531939560428, -0.001916683034694671, -0.0016141073562493731,
				-0.0012157872987319568, -0.0007162616179748901, -0.00011202464116230757, 0.0005980768512214749,
				0.0014124624085776257, 0.002326466975242302, 0.003332035773494258, 0.004417481018298783,
				0.005567316439534293, 0.00676218497097609, 0.007978893722949607, 0.009190568458906081, 0.010366937239241298,
				0.011474749697735638, 0.012478334623580266, 0.013340294209982093, 0.014022328602091115,
				0.014486179362912915, 0.014694675331072242, 0.014612859244779078, 0.014209168643942588,
				0.013456640138527601, 0.012334102349806123, 0.010827319890403553, 0.008930048833207253,
				0.006644963389836041, 0.0039844141068727055, 0.0009709798838568798, -0.0023622204333326436,
				-0.005971486232469184, -0.009802786152615922, -0.013792317450469065, -0.017867380579353474,
				-0.021947566332530016, -0.02594624280243367, -0.029772319038231677, -0.03333225199560968,
				-0.036532253534583885, -0.03928064520947011, -0.041490300778121186, -0.04308111008067637,
				-0.04398239350938232, -0.04413519396705987, -0.04349437318478997, -0.04203044165668612,
				-0.03973105628530522, -0.03660212706095072, -0.03266848357708714, -0.02797406367882932,
				-0.02258159973510428, -0.016571792526185326, -0.010041978093155261, -0.0031043086036373593,
				0.004116516181516597, 0.011485915443499493, 0.018862426881621937, 0.02610096255291135, 0.03305623457892375,
				0.03958625728172075, 0.04555582814189475, 0.05083988887264513, 0.0553266699655949, 0.058920527264298805,
				0.061544387325030425, 0.06314172928668105, 0.06367804434614519, 0.06314172928668105, 0.061544387325030425,
				0.058920527264298805, 0.0553266699655949, 0.05083988887264513, 0.04555582814189475, 0.03958625728172075,
				0.03305623457892375, 0.02610096255291135, 0.018862426881621937, 0.011485915443499493, 0.004116516181516597,
				-0.0031043086036373593, -0.010041978093155261, -0.016571792526185326, -0.02258159973510428,
				-0.02797406367882932, -0.03266848357708714, -0.03660212706095072, -0.03973105628530522,
				-0.04203044165668612, -0.04349437318478997, -0.04413519396705987, -0.04398239350938232,
				-0.04308111008067637, -0.041490300778121186, -0.03928064520947011, -0.036532253534583885,
				-0.03333225199560968, -0.029772319038231677, -0.02594624280243367, -0.021947566332530016,
				-0.017867380579353474, -0.013792317450469065, -0.009802786152615922, -0.005971486232469184,
				-0.0023622204333326436, 0.0009709798838568798, 0.0039844141068727055, 0.006644963389836041,
				0.008930048833207253, 0.010827319890403553, 0.012334102349806123, 0.013456640138527601,
				0.014209168643942588, 0.014612859244779078, 0.014694675331072242, 0.014486179362912915,
				0.014022328602091115, 0.013340294209982093, 0.012478334623580266, 0.011474749697735638,
				0.010366937239241298, 0.009190568458906081, 0.007978893722949607, 0.00676218497097609, 0.005567316439534293,
				0.004417481018298783, 0.003332035773494258, 0.002326466975242302, 0.0014124624085776257,
				0.0005980768512214749, -0.00011202464116230757, -0.0007162616179748901, -0.0012157872987319568,
				-0.0016141073562493731, -0.001916683034694671, -0.002130531939560428, -0.0022638382815158343,
				-0.002325582610422618, -0.0023251992212498813, -0.0022722675260517626, -0.0021762418334913517,
				-0.0020462222179910635, -0.0018907675423149026, -0.001717750257074423, -0.0015342513641157156,
				-0.0013464929132229826, -0.001159804608502795, -0.0009786205289005474},
				
			filterTaps2 = {
				-0.0009786205289005474, -0.0013464929132229826, -0.001717750257074423,
				-0.0020462222179910635, -0.0022722675260517626, -0.002325582610422618, -0.002130531939560428,
				-0.0016141073562493731, -0.0007162616179748901, 0.0005980768512214749, 0.002326466975242302,
				0.004417481018298783, 0.00676218497097609, 0.009190568458906081, 0.011474749697735638, 0.013340294209982093,
				0.014486179362912915, 0.014612859244779078, 0.013456640138527601, 0.010827319890403553,
				0.006644963389836041, 0.0009709798838568798, -0.005971486232469184, -0.013792317450469065,
				-0.021947566332530016, -0.029772319038231677, -0.036532253534583885, -0.041490300778121186,
				-0.04398239350938232, -0.04349437318478997, -0.03973105628530522, -0.03266848357708714,
				-0.02258159973510428, -0.010041978093155261, 0.004116516181516597, 0.018862426881621937,
				0.03305623457892375, 0.04555582814189475, 0.0553266699655949, 0.061544387325030425, 0.06367804434614519,
				0.061544387325030425, 0.0553266699655949, 0.04555582814189475, 0.03305623457892375, 0.018862426881621937,
				0.004116516181516597, -0.010041978093155261, -0.02258159973510428, -0.03266848357708714,
				-0.03973105628530522, -0.04349437318478997, -0.04398239350938232, -0.041490300778121186,
				-0.036532253534583885, -0.029772319038231677, -0.021947566332530016, -0.013792317450469065,
				-0.005971486232469184, 0.0009709798838568798, 0.006644963389836041, 0.010827319890403553,
				0.013456640138527601, 0.014612859244779078, 0.014486179362912915, 0.013340294209982093,
				0.011474749697735638, 0.009190568458906081, 0.00676218497097609, 0.004417481018298783, 0.002326466975242302,
				0.0005980768512214749, -0.0007162616179748901, -0.0016141073562493731, -0.002130531939560428,
				-0.002325582610422618, -0.0022722675260517626, -0.0020462222179910635, -0.001717750257074423,
				-0.0013464929132229826, -0.0009786205289005474},

			filterTaps3 = {
				-0.000489182807048, -0.000858652010111, -0.00113583821754, -0.00106498662267,
				-0.000358029941802, 0.00116294815188, 0.00338024348745, 0.00573592771904, 0.00724126323981,
				0.00672663269903, 0.00332167463362, -0.00298492586564, -0.0109709108507, -0.0182613771714, -0.0219854832897,
				-0.0198603493183, -0.0112878078472, 0.00205783949989, 0.0165239993424, 0.0276563694057, 0.0318309886184,
				0.0276563694057, 0.0165239993424, 0.00205783949989, -0.0112878078472, -0.0198603493183, -0.0219854832897,
				-0.0182613771714, -0.0109709108507, -0.00298492586564, 0.00332167463362, 0.00672663269903, 0.00724126323981,
				0.00573592771904, 0.00338024348745, 0.00116294815188, -0.000358029941802, -0.00106498662267,
				-0.00113583821754, -0.000858652010111},
				
			filterTaps4 = {
				-0.000978365614096, -0.00227167643509, -0.000716059883604, 0.0067604869749, 0.0144825264796,
				0.00664334926724, -0.0219418217014, -0.0439709665794, -0.0225756156944, 0.0330479986849, 0.0636619772368,
				0.0330479986849, -0.0225756156944, -0.0439709665794, -0.0219418217014, 0.00664334926724, 0.0144825264796,
				0.0067604869749, -0.000716059883604, -0.00227167643509, -0.000978365614096},
			
			filterTaps5 = {
				-0.00195673122819, -0.00143211976721, 0.0289650529593, -0.0438836434028, -0.0451512313887,
				0.127323954474, -0.0451512313887, -0.0438836434028, 0.0289650529593, -0.00143211976721};

	/**
	 * Per-filter divisors that onSample applies to each convolve output before it enters the RMS
	 * window.
	 */
	private double
			scale1 = 0.3188064260785957,
			scale2 = 0.22542999365761957,
			scale3 = 0.07968088695034897,
			scale4 = 0.11268429755282917,
			scale5 = 0.1607049607459647;

}
