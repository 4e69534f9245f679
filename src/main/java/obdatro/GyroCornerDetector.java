/*
 * Classifies vehicle motion, one sensor sample per call to process(), into idle, cornering, hard
 * cornering, hard braking, rapid speed change, high speed change and unsteady states, and returns
 * an EventType for each sample. calcGyroGrav low-pass filters the angle metric's latest sample
 * into a gravity estimate and measures the angle between the gyro vector and it. The is*
 * predicates then test that angle and the three metrics against fixed and configured limits. The
 * switch in process enters states through enterState and leaves them through updateState once a
 * state's condition has failed for a threshold number of consecutive frames. The current state is
 * a static field, so every instance reads and writes the same one.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.scoring.ScoringLevel;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.AppIf;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer.StateMachine.EventType;
import com.elnonex.obdatro.states.StateServer.StateMachine.State;

import static com.elnonex.obdatro.states.StateServer.StateMachine.EventType.*;

// turn states
public class GyroCornerDetector {
  // class variables:
  // objects
    VarPair context;
    /**
     * Supplies speed, accumulatedSpeed and accelDir to the predicates and to the direction logic.
     */
    Metric6Detector velocityMetric;
    /**
     * Supplies latestSample (the vector that gets low-pass filtered), latestAngle, angles and
     * angleSum.
     */
    Metric10Tracker angleMetric;
    /**
     * Its lastOutput entries 1 to 3 are read as the gyro x, y, z components, and entry 0 is not
     * read here; it also supplies latestAngle and rollingSum.
     */
    Metric13Tracker gyroMetric;
    // gravity/orientation
    private boolean gravInitialized;
    /**
     * Entries 0 to 2 hold the filtered x, y, z, and entry 3 holds their magnitude.
     */
    private double [] lpGravVector;
    /**
     * Holds the previous filtered x, y, z for the next filter step; entry 3 is never written.
     */
    private double [] prevGravVector;
    /**
     * Stays within 0 to 90 degrees because calcGyroGrav takes the absolute cosine.
     */
    double gyroGravAngle; // angle between gyro vector and low-pass gravity vector
    /**
     * Null when Config.dirSetEnabled is false, so each use below is guarded by that flag first.
     */
    public DirectionDetector directionSet;
    /**
     * Starts at 0, so lowGyroGrav, which needs a previous angle above 0, is false on the first
     * processed frame.
     */
    private double prevGyroGravAngle = 0.0;
    // detection states
    public static final int STATE_IDLE = 0;
    public static final int STATE_HIGH_SPEED_CHANGE = 1;
    public static final int STATE_HARD_BRAKE = 2;
    public static final int STATE_RAPID_CHANGE = 3;
    public static final int STATE_HARD_CORNERING = 4;
    public static final int STATE_CORNERING = 5;
    public static final int STATE_UNSTEADY = 6;
    // state and condition items
    public static int state;
    /**
     * Counts consecutive frames in which the current state's condition failed; a true condition or
     * enterState sets it back to 0.
     */
    private int stateCount;
    /**
     * Recomputed at the start of each process() before any predicate runs, and read only by
     * isHardCornering.
     */
    private boolean lowGyroGrav;
    /**
     * Each value is the number of consecutive failing frames after which updateState drops back to
     * idle.
     */
    public enum Threshold {
        UNSTEADY(6),
        HARD_CORNERING(7),
        CORNERING(7),
        CHANGE_INSPEED(4),
        ACCEL(2),
        DEACCEL(4);
        int threshold;
        Threshold(int thresh) {
            threshold = thresh;
        }
        public int getThreshold() { return threshold; }
    };
    private int frameCount;
    /**
     * Remembers the last event emitted from idle so that a run of AGF_STEADY is reported only
     * once.
     */
    private EventType lastEvent;
    /**
     * Also reused in updateDirection to carry a cross product that has nothing to do with gravity.
     */
    private Vector3 gravVector; // temp to reduce new's
    /**
     * Counts frames that pass the NaN checks in process; idle frames with a velocity anomaly
     * cancel their own increment.
     */
    long sampleCount;  // diagnostic counter
    // end of class variables ---

    public GyroCornerDetector(VarPair shared, Metric6Detector metric6vel,
                              Metric10Tracker metric10ang, Metric13Tracker metric13gyr,
                              MotionDataWriter writer, MotionDataWriter.FlushMode flushMode) {
        // set references
        context = shared;
        velocityMetric = metric6vel;
        angleMetric = metric10ang;
        gyroMetric = metric13gyr;
        // init variables
        state = STATE_IDLE;
        stateCount = 0;
        frameCount = 0;
        // Four entries: three components plus a magnitude.
        lpGravVector = new double[4];
        prevGravVector = new double[4];
        gravVector = new Vector3();
        lastEvent = AC_IGNORE;
        sampleCount = 0;
        // The detector is handed this instance and both metrics, and it exists only when direction
        // sets are enabled.
        if (Config.dirSetEnabled) {
            directionSet = new DirectionDetector(metric6vel, metric13gyr, this);
        }
        // Must follow the detector's creation, because reset() calls directionSet.reset() when the
        // flag is on.
        reset();
    }

    /**
     * Feeds the direction detector the cross product accelDir × (gyro x, y, z). For example,
     * accelDir (1,0,0) with gyro (0,0,1) gives (0·1−0·0, 0·0−1·1, 1·0−0·0) = (0,−1,0).
     */
    void updateDirection()
    {
        if (Config.dirSetEnabled)
        {
            // not updated if once established and new updates are not allowed
            if (Config.isCheckUpdateDirTest || !directionSet.isEstablished()) {
                gravVector.set(
                        velocityMetric.accelDir.compY * gyroMetric.lastOutput[3] -
                        velocityMetric.accelDir.compZ * gyroMetric.lastOutput[2],
                        velocityMetric.accelDir.compZ * gyroMetric.lastOutput[1] -
                        velocityMetric.accelDir.compX * gyroMetric.lastOutput[3],
                        velocityMetric.accelDir.compX * gyroMetric.lastOutput[2] -
                        velocityMetric.accelDir.compY * gyroMetric.lastOutput[1]);

                directionSet.checkUpdate(gravVector);
            }
        }
    }

    /**
     * Returns AGF_FORWARD or AGF_BACKWARD when determine reports that direction, otherwise
     * AC_IGNORE. Some callers discard the result but still cause determine to run.
     */
    EventType getDirEvent()
    {
       EventType resEvent = AC_IGNORE;
       if (Config.dirSetEnabled)
        {
           // This local state shadows the static detection state.
           DirectionDetector.DirectionState state = directionSet.determine(
                   velocityMetric.speed, velocityMetric.accelDir);
           switch (state)
           {
               case FORWARD:
               case BACKWARD:
                   resEvent = (state == DirectionDetector.DirectionState.FORWARD) ?
                           AGF_FORWARD : AGF_BACKWARD;
                   break;
               default:
                   break;
           }
        }
        return resEvent;
    }

    /**
     * Clearing gravInitialized makes the next calcGyroGrav seed the filter from the raw sample
     * instead of blending.
     */
    public void reset() {
        gravInitialized = false;
        if (Config.dirSetEnabled)
        {
            directionSet.reset();
        }
    }

    public int getLevel(boolean isCorner) {
        // The level depends on accumulated speed and on the shared static state at the time of the
        // call.
        return AppIf.get().getLevel(isCorner, velocityMetric.accumulatedSpeed, state);
    }

    // determines cornering using gyro/gravity angle and gyro angle sums
    private boolean isCornering()
    {
        boolean isCorner = false;
        // Worked case: angles 10 and 10 give a total of 20, under 23; gyro latestAngle 12 lies
        // between 8 and 18; rollingSum 15 is above 14; the angle ratio 6/12 = 0.5 is under 0.6, so
        // the result is cornering.
        double totalAngle = gyroGravAngle + prevGyroGravAngle;
        if (totalAngle < 23 && gyroMetric.latestAngle > 8.0) {
           if (gyroMetric.rollingSum > 14.0 && gyroMetric.latestAngle < 18 &&
                   angleMetric.latestAngle / gyroMetric.latestAngle < 0.6) {
               isCorner = true;
           }
        }
        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "isCornering res = " + isCorner);
        }
        return isCorner;
    }

    // determines the presence of hard cornering
    private boolean isHardCornering() {
        boolean res = false;
        // lowGyroGrav is only as fresh as the last process() call, so calling this outside process
        // uses that frame's value.
        if (lowGyroGrav && velocityMetric.accumulatedSpeed > ScoringLevel.m14hardCorneringMin &&
                gyroMetric.rollingSum > 15.0) {
            res = true;
        }
        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "isHardCorneing res = " + res);
        }
        return res;
    }

    public boolean isHighSpeedChange() {
        boolean res = false;
        // Either a tilt angle above 30 or a gyro angle above 20 is enough.
        if (angleMetric.latestAngle > 30 ||
                gyroMetric.latestAngle > 20) {
            res = true;
        }
        return res;
    }

    // checks for unstable movement
    public boolean isUnstable() {
        boolean res = false;
        // A gyro axis far from vertical only counts together with real rotation (gyro angle above
        // 8); very large angles count on their own.
        if ((gyroGravAngle > 20.0 && gyroMetric.latestAngle > 8.0) ||
            angleMetric.latestAngle > 45 || gyroMetric.latestAngle > 35) {
            res = true;
        }
        return res;
    }

    public boolean isStartingMove() {
        boolean res = false;
        // Cannot hold with direction sets off or before a direction is established, since both are
        // checked before any metric.
        if (Config.dirSetEnabled && directionSet.isEstablished() &&
            velocityMetric.accumulatedSpeed > ScoringLevel.m14forwardSpeedChangeMin &&
                gyroMetric.rollingSum < Config.m14totalGyroAngleMin &&
                MotionStates.waveletState.syncedVar.variance > Config.max_ac_sb_notmoving) {
            return true;
        }
        return res;
    }

    public boolean isRapidChange() {
        boolean res = false;
        // Needs speed change with little total rotation and enough variance to show the vehicle is
        // moving.
        if (velocityMetric.accumulatedSpeed > ScoringLevel.m14rapidChangeMin &&
                gyroMetric.rollingSum < Config.m14totalGyroAngleMin &&
                MotionStates.waveletState.syncedVar.variance > Config.max_ac_sb_notmoving) {
            res = true;
        }
        return res;
    }

    public boolean isHardBrake() {
        boolean res = false;
        // Uses the m13 rotation threshold rather than m14totalGyroAngleMin, and also needs a tilt
        // angle above 17.
        if (gyroMetric.rollingSum < Config.m13totalGyroAngleThreshold &&
            velocityMetric.accumulatedSpeed > ScoringLevel.m14hardBrakeMin &&
                angleMetric.latestAngle > 17.0 &&
                MotionStates.waveletState.syncedVar.variance > Config.max_ac_sb_notmoving) {
            res = true;
        }
        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "isHardBreak: " + " metr10 angle0 = " + angleMetric.latestAngle +
                    " metr13 angle0 = " + gyroMetric.latestAngle + " res = " + res);
        }
        return res;
    }

    // utility method that delays change in state to decrease spurious detection
    boolean updateState(boolean predicate, Threshold thresh) {
        // Worked case with CORNERING (7): seven failing frames in a row take stateCount to 7, set
        // idle and return true, while a single true frame in between puts the count back to 0. The
        // state is set directly, so no entry event is produced.
        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "getNewState: " + " state = " + state + " cond = " + predicate);
        }
        // see if still in new state
        if (predicate) {
            stateCount = 0;
        } else {
            stateCount++;
        }
        boolean newCond = false; // new state condition when threshold
        // counts reach threshold
        if (stateCount == thresh.getThreshold()) {
            state = STATE_IDLE;
            stateCount = 0;
            newCond = true;
        }
        return newCond;
    }

    boolean isVelocityAnomaly()
    {
        boolean isVAnom = false;
        // Worked case: speed 2.0 passes 1.2, and 2.0/4 = 0.5 is above an angles[0] of 0.3, so the
        // sample is treated as an anomaly.
        if (velocityMetric.speed > 1.2)
        {
            if (velocityMetric.speed / 4 > angleMetric.angles[0])
            {
                isVAnom = true;
            }
        }
        return isVAnom;
    }

    /**
     * Call once per new sample: it updates the gravity filter, evaluates the predicates for the
     * current state and returns at most one event, AC_IGNORE when there is nothing to report.
     */
    public EventType process() {
        EventType event = AC_IGNORE;

        // These early returns also skip updating prevGyroGravAngle and sampleCount, so the next
        // frame compares against the last good angle.
        if (!calcGyroGrav())
        {
            return event;
        }
        if (Double.isNaN(gyroGravAngle))
        {
            if (LogMsg.Mask.Metric14Msg.log) {
                Log.d("Metr14", "gyroGrav = NaN");
            }
            return event;
        }
        // Worked case: current 12 and previous 10 are both under 20, the previous is above 0, the
        // sum 22 is under 28 and a gyro angle of 6 is above 5, so lowGyroGrav is true.
        lowGyroGrav = (gyroGravAngle < 20.0 && prevGyroGravAngle > 0.0 &&
                prevGyroGravAngle < 20.0 && gyroMetric.latestAngle > 5.0 &&
                gyroGravAngle + prevGyroGravAngle < 28.0);

        // Computed once so that the idle branches all see the same result.
        boolean isVAnom = isVelocityAnomaly();

        if (isUnstable()) {
            // Unstable motion is tested before the switch, so it overrides every state and
            // re-enters the unsteady state on each frame it holds, which also clears
            // stateCount.
            event = enterState(STATE_UNSTEADY);
        } else {
            switch (state) {
                case STATE_IDLE:
                    // While idle no exit count is running.
                    stateCount = 0;
                    // detection of cornering events
                    if (!isVAnom &&
                        isHardCornering()) {
                        event = enterState(STATE_HARD_CORNERING);
                        updateDirection();
                    } else if (isCornering()) {
                        event = enterState(STATE_CORNERING);
                        updateDirection();
                    } else if (isHighSpeedChange()) {
                        event = enterState(STATE_HIGH_SPEED_CHANGE);
                    } else if (isVAnom) {
                        if (LogMsg.Mask.ErrorMsg.log)
                            Log.d("Metr14", "velAnomally occured");
                        sampleCount--; // offsets the increment at the end of process()
                    } else if (isStartingMove()) {
                        // A starting move becomes rapid change only when the direction resolves to
                        // forward or backward, and the direction event is returned in place of the
                        // state's entry event.
                        event = getDirEvent();
                        if (event != AC_IGNORE) {
                            enterState(STATE_RAPID_CHANGE);
                        }
                    } else if (isHardBrake()) {
                        event = enterState(STATE_HARD_BRAKE);
                        getDirEvent();
                    } else if (isRapidChange()) {
                        event = enterState(STATE_RAPID_CHANGE);
                        getDirEvent();
                    } else {
                        event = AGF_STEADY;
                        EventType agEvent = AC_IGNORE;
                        // A direction event is fetched only while none is established, and it
                        // replaces AGF_STEADY only if isStartingMove also holds.
                        if (!Config.dirSetEnabled || !directionSet.isEstablished()) {
                            agEvent = getDirEvent();
                        }
                        if (agEvent != AC_IGNORE && isStartingMove()) {
                            event = agEvent;
                            enterState(STATE_RAPID_CHANGE);
                        }
                    }
                    // repeated AGF_STEADY events are suppressed
                    if (event == AGF_STEADY && event == lastEvent) {
                        event = AC_IGNORE;
                    } else {
                        lastEvent = event;
                    }
                    break;
                case STATE_HIGH_SPEED_CHANGE:
                    // Hard cornering takes over from high speed change and restarts the gravity
                    // filter.
                    boolean corrDetect = isHardCornering();
                    if (corrDetect) {
                        event = enterState(STATE_HARD_CORNERING);
                        reset();
                        break;
                    }
                    // Six consecutive frames without a high speed change return to idle and
                    // restart the filter.
                    if (!corrDetect && updateState(isHighSpeedChange(), Threshold.UNSTEADY)) {
                        reset();
                    }
                    break;
                case STATE_HARD_BRAKE:
                    corrDetect = isHardCornering();
                    if (corrDetect) {
                        event = enterState(STATE_HARD_CORNERING);
                        break;
                    }
                    // Four frames without hard braking return to idle with no event.
                    if (updateState(isHardBrake(), Threshold.CHANGE_INSPEED)) {
                        break;
                    }
                    // Until that exit, each frame reports AGF_NEWLEVEL unless the detector judges
                    // accelDir opposite to the established direction.
                    if (!Config.dirSetEnabled || !directionSet.isOpposite(velocityMetric.accelDir)) {
                        event = AGF_NEWLEVEL;
                    }
                    break;
                case STATE_RAPID_CHANGE:
                    // Cornering is tested before hard cornering here, the reverse of the other
                    // states.
                    corrDetect = isCornering();
                    if (corrDetect) {
                        event = enterState(STATE_CORNERING);
                        break;
                    }
                    corrDetect = isHardCornering();
                    if (corrDetect) {
                        event = enterState(STATE_HARD_CORNERING);
                        break;
                    }
                    // Hard braking moves out of the rapid-change state only while no direction is
                    // established (none is with direction sets off).
                    if (!Config.dirSetEnabled || !directionSet.isEstablished()) {
                        if (corrDetect = isHardBrake()) {
                            event = enterState(STATE_HARD_BRAKE);
                            break;
                        }
                    }
                    // Either a starting move or a rapid change keeps the state alive, and four
                    // frames with neither end it.
                    if (updateState(isStartingMove() || isRapidChange(),
                            Threshold.CHANGE_INSPEED)) {
                        break;
                    }
                    if (!Config.dirSetEnabled || !directionSet.isOpposite(velocityMetric.accelDir)) {
                        event = AGF_NEWLEVEL;
                    }
                    break;
                case STATE_CORNERING:
                    corrDetect = isHardCornering();
                    if (corrDetect) {
                        event = enterState(STATE_HARD_CORNERING);
                        break;
                    }
                    if (!corrDetect) {
                        // The state exits after seven frames without cornering; while cornering
                        // holds in the MAYBE_INCAR root state, each frame reports
                        // AGF_CORNERING_SHORT.
                        boolean isCorner = isCornering();
                        if (MotionStates.stateServer.stateMachine.rootState() == State.MAYBE_INCAR && isCorner) {
                            event = AGF_CORNERING_SHORT;
                        }
                        updateState(isCorner, Threshold.CORNERING);
                    }
                    break;
                case STATE_HARD_CORNERING:
                    corrDetect = isHardCornering();
                    // The count advances before the MAYBE_INCAR check, so frames that return the
                    // short event still count toward the exit.
                    boolean doBreak = updateState(corrDetect, Threshold.HARD_CORNERING);
                    if (MotionStates.stateServer.stateMachine.rootState() == State.MAYBE_INCAR && corrDetect) {
                        event = AGF_HARD_CORNERING_SHORT;
                        break;
                    }
                    // AGF_NEWLEVEL repeats every frame in the state, and the frame that exits to
                    // idle returns AC_IGNORE.
                    if (!doBreak) {
                        event = AGF_NEWLEVEL;
                    }
                    break;
                case STATE_UNSTEADY:
                    // Six frames with neither condition return to idle and restart the gravity
                    // filter.
                    if (updateState(
                            isHighSpeedChange() || isUnstable(),
                            Threshold.UNSTEADY)) {
                        reset();
                    }
                    break;
                default:
                    break;
            }
        }
        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "process: gyroGravAngle = " + gyroGravAngle +
                    " metr6.velSum = " + velocityMetric.accumulatedSpeed +
                    " metr13.latestAngle = " + gyroMetric.latestAngle +
                    " metr10.latestAngle = " + angleMetric.latestAngle +
                    " event = " + event +
                    " metr13.totalGyroAngle = " + gyroMetric.rollingSum +
                    " metr10.angleSum = " + angleMetric.angleSum + // diagnostic
                    " state = " + state); // diagnostic
        }
        // Stored for the next frame's angle sum and lowGyroGrav test.
        prevGyroGravAngle = gyroGravAngle;
        sampleCount++;
        return event;
    }

    /**
     * Sets the state, restarts its timeout count and returns the event for entering it. Entering
     * idle returns AC_IGNORE.
     */
    private EventType enterState(int new_state) {
        state = new_state;
        stateCount = 0;
        EventType res = AC_IGNORE;
        switch (new_state) {
            case STATE_CORNERING:
                res = AGF_CORNERING;
                break;
            // High speed change and unsteady both report AGF_UNSTEADY.
            case STATE_HIGH_SPEED_CHANGE:
                res = AGF_UNSTEADY;
                break;
            case STATE_UNSTEADY:
                res = AGF_UNSTEADY;
                break;
            case STATE_HARD_BRAKE:
                res = AGF_HARDBBRAKE;
                break;
            case STATE_RAPID_CHANGE:
                res = AGF_RAPIDCHANGEINSPEED;
                break;
            case STATE_HARD_CORNERING:
                res = AGF_HARD_CORNERING;
                break;
        }
        return res;
    }

    /**
     * Returns false, leaving gyroGravAngle unchanged, when there is no sample or any step gives
     * NaN.
     */
    public boolean calcGyroGrav() {
        if (angleMetric.latestSample == null) {
            return false;
        }
        double[] gyro = gyroMetric.lastOutput;
        Vector3 sample = angleMetric.latestSample;
        if (Double.isNaN(angleMetric.latestSample.getMagnitude())) {
            return false;
        }
        // Worked case: previous x 9.8 and sample x 7.8 give 0.95·9.8 + 0.05·7.8 = 9.31 + 0.39 =
        // 9.70.
        final double weightQ = 0.95;
        // low pass filter accelerometer data with weight
        if (!gravInitialized) {
            // The first sample after reset seeds both the filter and its history, so there is no
            // ramp up from zero.
            gravInitialized = true;
            lpGravVector[0] = prevGravVector[0] = sample.compX;
            lpGravVector[1] = prevGravVector[1] = sample.compY;
            lpGravVector[2] = prevGravVector[2] = sample.compZ;
        } else {
            lpGravVector[0] = weightQ * prevGravVector[0] + (1 - weightQ) * sample.compX;
            lpGravVector[1] = weightQ * prevGravVector[1] + (1 - weightQ) * sample.compY;
            lpGravVector[2] = weightQ * prevGravVector[2] + (1 - weightQ) * sample.compZ;
        }
        // update gravity magnitude
        lpGravVector[3] = Math.sqrt(lpGravVector[0] * lpGravVector[0]
                + lpGravVector[1] * lpGravVector[1]
                + lpGravVector[2] * lpGravVector[2]);
        // A NaN component would otherwise be stored in the history and affect every later frame.
        if (Double.isNaN(lpGravVector[3])) {
            return false;
        }
        // The filtered value becomes the history for the next blend.
        prevGravVector[0] = lpGravVector[0];
        prevGravVector[1] = lpGravVector[1];
        prevGravVector[2] = lpGravVector[2];

        // calculate magnitude of gyroscope
        double gyroMagn = Math.sqrt(gyro[1] * gyro[1] + gyro[2] * gyro[2] + gyro[3] * gyro[3]);

        // cosine of the angle between gyro vector and low-pass gravity vector
        double cosAngle = gyro[1] * lpGravVector[0] + gyro[2] * lpGravVector[1] + gyro[3] * lpGravVector[2];
        // A zero gyro vector gives 0/0, which is NaN, and a cosine pushed just over 1 by rounding
        // gives NaN from acos; the check below rejects both.
        cosAngle /= gyroMagn * lpGravVector[3];
        // The axis sign is ignored. A cosine of 0.5 gives 60 degrees, and a gyro axis parallel to
        // gravity gives 0.
        cosAngle = Math.abs(cosAngle);
        // to degrees
        gyroGravAngle = Math.acos(cosAngle) / Math.PI * 180;
        if (Double.isNaN(gyroGravAngle)) {
            return false;
        }
        if (LogMsg.Mask.Metric14Msg.log) {
            Log.d("Metr14", "calcGyroGrav cosAngle = " + cosAngle +
                    " gyroMagn = " + gyroMagn +
                    " lpGravVector Magn = " + lpGravVector[3] +
                    " gyroGravAngle = " + gyroGravAngle +
                    " metr13.latestAngle = " + gyroMetric.latestAngle +
                    " metr10.latestAngle = " + angleMetric.latestAngle +
                    " metr6.vel = " + velocityMetric.speed);
        }
        // Only here is gyroGravAngle known to be a number for this frame.
        return true;
    }

}
