/*
 * Integrates acceleration samples over each observation window and turns the window totals into
 * motion events for the state machine. onSensorData adds each sample to a six-slot accumulator,
 * holding a time-integrated velocity change and a plain sum. onEnd only raises the window-end
 * flag. The next detectEvent consumes that flag, derives speed and direction, clears the
 * accumulator and classifies a velocity change, gated by metric10. collectEvents and
 * collectExitEvents then combine the speed and direction of the last evaluated window with wavelet
 * variance, audio, GPS and screen state, and append events to a caller's array.
 */
package obdatro;

import android.content.Context;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;
import com.elnonex.obdatro.states.StateServer.StateMachine.EventType;

public class Metric6Detector extends MotionDetector {

    /**
     * Gyro rolling sums added up over consecutive repetition windows; it restarts when the tracker
     * count is 1 and grows while the count is 2 or more.
     */
    public double gyroAngleSum = 0.0;
    final DelayLine gravityFilter;
    /**
     * Set to delaySize on every reset.
     */
    int sampleCount;
    int windowSize = 512;
    int historySize = 512;
    int delaySize = 256;
    double speedLimit = 10.0;

    /**
     * Fixed (0,1,0) reference for the y-angle that detectEvent logs.
     */
    private final Vector3 gravityDir;
    /**
     * Previous window direction. It is updated only inside detectEvent's experimental logging
     * branch, so the logged change angle compares against the last window that took that branch.
     */
    private final Vector3 velocityDir;
    private final Vector3 prevDir;
    private final Metric10Tracker metric10;
    private final VarPair metric5;
    public final Vector3 accelDir;   //linear interval vector
    /**
     * Latest sample. When the platform linear sensor is off, the gravity filter writes its output
     * back into this same array.
     */
    final double[] linearAccel;
    /**
     * Slots 0-2 sum acceleration times sample period, which is the velocity change per axis; slots
     * 3-5 sum the raw acceleration. All six are cleared when detectEvent closes a window and on
     * reset.
     */
    private double[] accumulator;
    public RepVectorTracker repVector;
    /**
     * Magnitude of the velocity change over the last window evaluated by detectEvent.
     */
    public double speed;
    /**
     * Sum of the speeds of the last two evaluated windows.
     */
    public double accumulatedSpeed;
    private float sampleRate;
    private float deltaTime;
    private int eventCounter;
    private long lastTimestamp;
    private double lastSpeed;
    private volatile int repVecCount;
    public long lastRepVectorTime;
    private final MotionDataWriter eventWriter;
    /**
     * Wall-clock milliseconds of the last AC_M6NOTMOVING, used to decide whether the next one
     * counts as consecutive.
     */
    public long lastStationaryTime;
    public long lastVarRatioTime;
    /**
     * Consecutive windows whose synced variance lies in the in-car band; zeroed outside the band
     * and each time the in-car event fires.
     */
    public int maybeInCarCount;
    public int consecStationaryCount;
    public int consecVarRatioCount;
    PowerManager powerManager;
    private LocationManager locationManager;
    private AudioManager audioManager;
    /**
     * Windows required before the in-car event fires: 900 with the screen on, 550 with it off.
     */
    private int movingWindowCount;
    private final MotionDataWriter.FlushMode writerMode;
    private int maybeInVarCount;

    public Metric6Detector(
            final ServiceMotion motion,
            final Metric10Tracker metric10,
            final VarPair metric5,
            final MotionDataWriter eventWriter,
            final MotionDataWriter.FlushMode writerMode) {
        this.locationManager = (LocationManager) motion.getSystemService(Context.LOCATION_SERVICE);
        this.audioManager = (AudioManager) motion.getSystemService(Context.AUDIO_SERVICE);
        this.powerManager = (PowerManager) motion.getSystemService(Context.POWER_SERVICE);
        this.velocityDir = new Vector3();
        this.accelDir = new Vector3();
        this.gravityDir = new Vector3();
        this.prevDir = new Vector3();
        this.repVector = new RepVectorTracker();
        this.gravityFilter = new DelayLine(eventWriter, writerMode);
        // Reference direction along the device y axis
        this.gravityDir.set(0.0, 1.0, 0.0);
        this.metric10 = metric10;
        this.metric5 = metric5;
        this.eventWriter = eventWriter;
        this.writerMode = writerMode;
        this.linearAccel = new double[3];
        this.accumulator = new double[6];
        // Without timestamp-derived periods, a fixed 0.01 s period applies until setSampleRate
        // replaces it.
        if (!Config.m6CalcDeltaFeature) {
            this.deltaTime = 0.01f;
        }

        this.sampleRate = 10.0f;
        // Must come after gravityFilter and sampleRate are assigned, because resetState passes
        // sampleRate to gravityFilter.onConfigChanged; here that call gets 10 and 2.
        this.resetState();
    }

    /**
     * Sets the sampling configuration
     *
     * @param rate         Sampling period in milliseconds
     * @param delaySamples Value passed on to the gravity filter
     */
    public void setSampleRate(float rate, int delaySamples) {
        if (!Config.m6CalcDeltaFeature) {
            // Converts milliseconds to seconds: 1/(1000/rate) equals rate/1000, so 10 ms gives
            // 0.01 s, the constructor default.
            this.deltaTime = 1.0f / (1000.0f / rate);
        }
        this.sampleRate = rate;

        this.gravityFilter.onConfigChanged(rate, delaySamples);
    }

    private void clearArray(final double[] m) {
        for (int i = 0; i < m.length; ++i) {
            m[i] = 0.0;
        }
    }

    /**
     * Adds one sample to the current window and is ignored while offline. Samples of sensor types
     * other than the accelerometer are integrated unfiltered in either mode.
     */
    public void onSensorData(final SensorSample evt) {

        if (!this.isRunning()) {
            return;
        }

        long timestamp = evt.timestamp;
        this.linearAccel[0] = evt.values[0];
        this.linearAccel[1] = evt.values[1];
        this.linearAccel[2] = evt.values[2];

        // Raw accelerometer samples are passed through the gravity filter
        if (!Config.platformLinEnabled && evt.sensorType == Sensor.TYPE_ACCELEROMETER) {
            this.gravityFilter.push(this.linearAccel, this.linearAccel, timestamp);
        } else if (Config.platformLinEnabled && evt.sensorType == Sensor.TYPE_ACCELEROMETER) {
            // With the platform linear-acceleration sensor in use, raw accelerometer samples are
            // dropped, so only gravity-free samples are integrated.
            return;
        }

        float deltaTime = this.deltaTime;

        // Calculate the sampling period from the sample timestamps if the feature is enabled
        if (Config.m6CalcDeltaFeature) {
            // The first sample after a reset or stop only seeds the timestamp, since no period can
            // be measured yet.
            if (this.lastTimestamp == 0) {
                this.lastTimestamp = timestamp;
                return;
            }

            deltaTime =
                    (timestamp - this.lastTimestamp) * Config.NS2S;
            this.lastTimestamp = timestamp;
        }

        // Velocity change is acceleration times period: 2.0 along x for 0.01 s adds 0.02 to slot
        // 0. Slots 3-5 take the unscaled value, so their direction does not depend on the period.
        this.accumulator[0] += this.linearAccel[0] * deltaTime;
        this.accumulator[1] += this.linearAccel[1] * deltaTime;
        this.accumulator[2] += this.linearAccel[2] * deltaTime;
        this.accumulator[3] += this.linearAccel[0];
        this.accumulator[4] += this.linearAccel[1];
        this.accumulator[5] += this.linearAccel[2];
    }

    /**
     * A window is evaluated once per onEnd. Without the pending window-end flag, or while offline,
     * this returns AC_IGNORE and leaves the accumulator alone, so integration simply continues.
     */
    public EventType detectEvent() {
        EventType retEvent = EventType.AC_IGNORE;
        if (!isRunning()) {
            return retEvent;
        }
        if (!this.consumeEnd()) {
            return retEvent;
        }
        this.isPending = true;

        // Euclidean norm of the integrated components; (0.3, 0.4, 0) gives 0.5.
        this.speed = Math.sqrt(this.accumulator[0] * this.accumulator[0] +
                this.accumulator[1] * this.accumulator[1] +
                this.accumulator[2] * this.accumulator[2]);
        this.accumulatedSpeed = this.lastSpeed + this.speed;
        this.lastSpeed = this.speed;

        // Direction of the summed acceleration over the window
        this.accelDir.set
                (accumulator[3],
                        accumulator[4],
                        accumulator[5]);
        // Samples arriving after this line start the next window from zero.
        clearArray(accumulator);


        EventType linearEvent = EventType.AC_NOVELCHANGE;


        // Uses a quarter of the threshold. With a threshold of 2.0, a speed of 0.6 exceeds 0.5 and
        // yields AC_VELCHANGE; the check below keeps it only up to the full 2.0.
        if (this.speed > (Config.speedChangeThreshold / 4.0)) {
            linearEvent = EventType.AC_VELCHANGE;
        }

        // Check the rotation matrix for movement relative to gravity
        final boolean moveState = !metric10.anglesExceedThresholds();

        // If metric10 is ready, stays within its angle thresholds and speed is at most the full
        // threshold, metric10's ready latch is cleared and the event is kept. If metric10 is not
        // ready, any angle difference above m10phoneRotated cancels the change. In every other
        // case the change is cancelled.
        if (metric10.updateReady() && moveState && this.speed <= Config.speedChangeThreshold) {
            metric10.clearReady();
        } else if (!metric10.updateReady()) {
            for (int i = 0; i < metric10.angleCount; ++i) {
                if (metric10.angleDiffs[i] > Config.m10phoneRotated) {
                    linearEvent = EventType.AC_NOVELCHANGE;
                    break;
                }
            }
        } else {
            linearEvent = EventType.AC_NOVELCHANGE;
        }

        // Direction diagnostics run only in experimental builds, and only for a velocity change or
        // when Metric6 logging is on.
        if (Conf.isExperimintalProc() && (linearEvent == EventType.AC_VELCHANGE || LogMsg.Mask.Metric6Msg.log)) {
            double accelAngle = 0.0;
            if (velocityDir.isNonZero()) {
                accelAngle = Vector3.angleBetween(accelDir, velocityDir);
            } else {
                // acos(1) is 0, so a window with no previous direction logs a change angle of 0
                // degrees.
                accelAngle = Math.acos(1) / Math.PI * 180;
            }
            // The current direction becomes the reference for the next logged change angle.
            velocityDir.copyFrom(accelDir);
            double angleY = Vector3.angleBetween(accelDir, gravityDir);

            if (LogMsg.Mask.UnfrequentMsg.log)
                Log.d("Metr6", "directions:  velChangeAngle = "
                        + accelAngle + " yAngle = " + angleY + " vel = " + speed);
        }

        return linearEvent;
    }

    /**
     * Clears the counters, timestamp, speeds and accumulator. It keeps repVector, gyroAngleSum and
     * the stationary, ratio and repetition times. The gravity filter always gets a delay of 2
     * here, whatever setSampleRate passed.
     */
    @Override
    public void resetState() {
        this.maybeInVarCount = 0;
        this.consecStationaryCount = 0;
        this.maybeInCarCount = 0;
        this.consecVarRatioCount = 0;
        this.lastTimestamp = 0;
        this.eventCounter = 0;
        this.sampleCount = delaySize;
        this.lastSpeed = 0.0;
        this.speed = 0.0;
        this.accumulatedSpeed = 0.0;
        clearArray(accumulator);

        this.gravityFilter.onConfigChanged(this.sampleRate, 2);
    }

    @Override
    public void onEnd() {
        // Only sets the flag; speed and the event are computed when detectEvent next runs.
        this.requestEnd();
        if (LogMsg.Mask.Metric6Msg.log)
            Log.d("Metr6", "exit triggerWinEnd isRunning = "
                    + this.isRunning() + " minVarState = " + Config.minVarStat +
                    " superState = " + MotionStates.stateServer.stateMachine.getCurrentStateOf());
    }

    public void onStart(final int winLen, int bufferOpCode) {
        if (LogMsg.Mask.Metric6Msg.log)
            Log.d("Metr6", "entry start()");
        // goOnline also clears the pending and window-end flags, so a window end raised before the
        // start is dropped.
        this.goOnline();
    }

    public void onStop(final int bufferOpCode) {
        if (!this.isRunning()) {
            return;
        }

        // Only opcode 2 discards the integration state and the repetition tracker. Other codes
        // keep them, but not the last timestamp, for the next start.
        if (bufferOpCode == 2) {
            this.resetState();
            this.repVector.reset();
        }
        // The first sample after the next start seeds the timestamp again, so the stopped
        // interval is not integrated.
        this.lastTimestamp = 0;
        this.goOffline();
        if (LogMsg.Mask.Metric6Msg.log)
            Log.d("Metr6", "exit stop()");
    }

    /**
     * Writes events for one window from eventArray[offset] and returns the offset after the last
     * one. Outside MAYBE_INCAR nothing is written. Inside it, at most four entries are written
     * (in-car, variance, repetition, ratio), so the array needs room for offset + 4.
     */
    public int collectEvents(EventType[] eventArray, int offset, EventType velEvent) {
        EventType calcEvent = EventType.AC_IGNORE;
        long now = System.currentTimeMillis();
        // Starts above m6ratio, so the ratio event can fire only when minVarStat > 0 replaces it
        // with varRel / speed.
        double tmpRel = Config.m6ratio + 1.0;

        double localVar = 0;
        double varRel = 0;
        double gravLinAngle = 0.0;
        double gravRawAngle = 0.0;


        if (MotionStates.stateServer.stateMachine.rootState() == StateServer.StateMachine.State.MAYBE_INCAR) {
            localVar = MotionStates.waveletState.stAlVar.variance;
            if (Config.minVarStat > 0) {
                varRel = MotionStates.waveletState.syncedVar.variance;
                // For example, varRel 0.3 over speed 0.6 gives 0.5. A zero speed makes the
                // quotient infinite or NaN, and the ratio test then fails.
                tmpRel = varRel / speed;
            }

            if (Config.minVarStat > 0) {
                // Skip the window while music plays through the phone speaker
                if (audioManager.isMusicActive()) {
                    if (LogMsg.Mask.Metric6Msg.log) {
                        Log.d("speakerPhoneon", "isBluetoothA2dpOn = " + audioManager.isBluetoothA2dpOn() +
                                " isSpeakerphoneOn = " + audioManager.isSpeakerphoneOn() +
                                " isWiredHeadsetOn = " + audioManager.isWiredHeadsetOn());
                    }
                    // Returns before any entry is written and before repVector is updated. The
                    // window leaves no trace when music plays with the speakerphone on, or with
                    // neither A2DP nor a wired headset.
                    if (audioManager.isSpeakerphoneOn() || (!audioManager.isBluetoothA2dpOn() && !audioManager.isWiredHeadsetOn())) {
                        return offset;
                    }
                }

                EventType tmpvalEvent = EventType.AC_IGNORE;
                //check if possibly still in car based on the accelerometer Variance
                if ((varRel < Config.varNotMovingMaybeInCar) ||
                        (varRel > 1.0)) {
                    maybeInCarCount = 0;
                } else {
                    // Count consecutive windows with in-car variance
                    this.maybeInCarCount++;

                    boolean islocstatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // Both branches pick the same window count from the screen state. The GPS
                    // provider only picks the event: LS_MOVINGFAST when it is disabled,
                    // AC_SIM_MAYBE_MOVING_INCAR when it is enabled.
                    if (!islocstatus) {
                        if (powerManager.isScreenOn()) {
                            this.movingWindowCount = 15 * 60;
                        } else {
                            this.movingWindowCount = 9 * 60 + 10;
                        }
                        tmpvalEvent = EventType.LS_MOVINGFAST;
                    } else {
                        if (powerManager.isScreenOn()) {
                            this.movingWindowCount = 15 * 60;
                        } else {
                            this.movingWindowCount = 9 * 60 + 10;
                        }
                        tmpvalEvent = EventType.AC_SIM_MAYBE_MOVING_INCAR;
                    }
                    // With the screen off, the event is written on the 550th consecutive in-band
                    // window and the count restarts. Screen state is read every window, so
                    // toggling it moves the target mid-count.
                    if (this.maybeInCarCount >= this.movingWindowCount) {
                        this.maybeInCarCount = 0;
                        eventArray[offset] = tmpvalEvent;
                        ++offset;
                    }
                }


                tmpvalEvent = EventType.AC_IGNORE;
                // This block always writes exactly one entry, AC_IGNORE when no case matches. A
                // varRel equal to the lower bound counts both as in-car and as not moving.
                if (varRel <= Config.varNotMovingMaybeInCar) {
                    tmpvalEvent = EventType.AC_M6NOTMOVING;
                    long interval = now - lastStationaryTime;
                    // Consecutive when the previous not-moving window was less than m6winLen * 10
                    // + 100 ms ago; an m6winLen of 100 gives 1100 ms.
                    if (interval < (Config.m6winLen * 10 + 100)) {
                        ++consecStationaryCount;
                    } else {
                        consecStationaryCount = 0;
                    }
                    lastStationaryTime = now;
                } else if (localVar > 1.5) {
                    tmpvalEvent = EventType.AC_M6HIGH_VAR;
                    double tmpScale = 10;
                    // Scales the variance above 0.8 by ten and truncates it, so a localVar of 1.8
                    // gives id 10.
                    tmpvalEvent.setId((int) ((localVar - 0.8) * tmpScale));
                } else if (ApConfig.simulateDriving) {
                    tmpvalEvent = EventType.AC_SIM_MAYBE_MOVING_INCAR;
                }

                eventArray[offset] = tmpvalEvent;
                ++offset;

            }

            // The tracker accumulates only while metric10 has no update ready; once one is ready,
            // the run starts over.
            if (!metric10.updateReady()) {
                repVector.update(this.accelDir);
            } else {
                repVector.reset();
            }
            repVecCount = repVector.getSampleCount();
            calcEvent = EventType.AC_IGNORE;

            // notify statemachine of cyclic acceleration
            if (repVecCount >= 3) {
                gyroAngleSum += MotionStates.gyroState.rollingSum;
                calcEvent = EventType.AC_REPVECTOR;
                lastRepVectorTime = now;
            } else if (repVecCount == 1) {
                calcEvent = EventType.AC_NO_REPVECTOR;
                gyroAngleSum = MotionStates.gyroState.rollingSum;
            } else if (repVecCount > 1) {
                gyroAngleSum += MotionStates.gyroState.rollingSum;
                calcEvent = EventType.AC_IGNORE;
            }

            eventArray[offset] = calcEvent;
            ++offset;

            // Needs a velocity change from detectEvent, a ratio below m6ratio and a synced
            // variance above half of minVarMoving. Consecutive counting uses the same timing rule
            // as not-moving windows.
            if ((velEvent == EventType.AC_VELCHANGE)
                    && (tmpRel < Config.m6ratio)
                    && varRel > (Config.minVarMoving / 2.0f)) {
                calcEvent = EventType.AC_VARVEL_RATIO;
                long interval = now - lastVarRatioTime;
                if (interval < (Config.m6winLen * 10 + 100)) {
                    ++consecVarRatioCount;
                } else {
                    consecVarRatioCount = 0;
                }
                lastVarRatioTime = now;

                eventArray[offset] = calcEvent;
                ++offset;
            }

            if (LogMsg.Mask.Metric6Msg.log && LogMsg.Mask.UnfrequentMsg.log) {
                Log.d("Metr6", "config adjust consecStatCount = " + consecStationaryCount);
                Log.d("Metr6", " alex maybeInCarVarCount = " + maybeInVarCount);
                Log.d("Metr6", "  gravLinAngle = " + gravLinAngle + " gravRawAngle = " + gravRawAngle
                        + " repVecCount = " + repVector.getSampleCount() +
                        " gyorAngleSum = " + gyroAngleSum +
                        " bounceCount = " + repVector.getOppositeCount() +
                        " repVec.angle = " + repVector.angle +
                        " metr10.angle0 = " + metric10.angles[0] +
                        " metr10.angle1 = " + metric10.angles[1] +
                        " calcEvent = " + calcEvent +
                        " syncVar = " + varRel +
                        " ratio = " + tmpRel +
                        " var = " + localVar +
                        " vel = " + speed);
            }

            // The recorded event code is AC_VARVEL_RATIO when that event fired, otherwise the
            // repetition event.
            if (this.eventWriter != null) {
                this.eventWriter.writeKey(
                        "Metric6 writeMode timestamp velocity --magnOfSum-- delay  eventid seqNum", this.writerMode,
                        new double[]{
                                speed,
                                Config.speedChangeThreshold,
                                Config.delaySampleCnt,
                                calcEvent.eventCode});
            }
        }

        return offset;
    }

    /**
     * Acts only while the current state is INCAR_MAYBE_EXITING. It then writes exactly one
     * repetition entry and returns offset + 1; otherwise it returns offset unchanged. Unlike
     * collectEvents, it does not update lastRepVectorTime.
     */
    public int collectExitEvents(EventType[] eventArray, int offset, EventType velEvent) {
        EventType calcEvent = EventType.AC_IGNORE;

        if (MotionStates.stateServer.stateMachine.getCurrentStateOf()
                == StateServer.StateMachine.State.INCAR_MAYBE_EXITING) {
            if (!metric10.updateReady()) {
                repVector.update(accelDir);
            } else {
                repVector.reset();
            }
            repVecCount = repVector.getSampleCount();

            // notify statemachine of cyclic acceleration
            if (repVecCount >= 3) {
                gyroAngleSum += MotionStates.gyroState.rollingSum;
                calcEvent = EventType.AC_REPVECTOR;
            } else if (repVecCount == 1) {
                calcEvent = EventType.AC_NO_REPVECTOR;
                gyroAngleSum = MotionStates.gyroState.rollingSum;
            } else if (repVecCount > 1) {
                gyroAngleSum += MotionStates.gyroState.rollingSum;
                calcEvent = EventType.AC_IGNORE;
            }

            eventArray[offset] = calcEvent;
            ++offset;
            if (LogMsg.Mask.Metric6Msg.log && LogMsg.Mask.UnfrequentMsg.log) {
                Log.d("Metr6", " getEventForExit repVecCount = " + repVector.getSampleCount()
                        + " bounceCount = " + repVector.getOppositeCount() +
                        " repVec.angle = " + repVector.angle +
                        " calcEvent = " + calcEvent);
            }

            if (this.eventWriter != null) {
                this.eventWriter.writeKey(
                        "Metric6 writeMode timestamp velocity --magnOfSum-- delay  eventid seqNum", this.writerMode,
                        new double[]{
                                speed,
                                Config.speedChangeThreshold,
                                Config.delaySampleCnt,
                                calcEvent.eventCode});
            }
        }

        return offset;
    }


}
