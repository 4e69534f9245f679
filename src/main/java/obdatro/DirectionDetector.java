/*
 * Decides the direction of travel from acceleration vectors by keeping two direction sets, setA
 * and setB, and tracking which of them is active. determine gates each vector on speed, rotation
 * and gyro-gravity angle, then classifies it against the active set. On an opposite vector it
 * switches sets, unless the vector comes too soon after the last similar one. checkUpdate builds a
 * running direction vector from smoothed acceleration. checkBounce labels one set FORWARD and the
 * other BACKWARD once that vector lands near the same set twice between clears.
 * windowState.sampleCount is the clock for all timing.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;

public class DirectionDetector {
    private Metric6Detector metrics;
    private Metric13Tracker rotationTracker;
    private GyroCornerDetector windowState;
    public enum DirectionState {
        NOT_ESTABLISHED, FORWARD, BACKWARD
    }
    private double velocityScale = 0.3;
    /**
     * The constructor recomputes this from velocityScale, and the field is public, so callers may
     * change the speed gate that determine applies.
     */
    public double velocityThreshold = velocityScale * Config.dsVelFactor;
    private DirectionFilter setA;
    private DirectionFilter setB;
    private DirectionFilter activeSet;
    /**
     * Counts checkBounce hits near setB since the last clearBounces; the second hit certifies setB
     * as FORWARD.
     */
    private int bounceCountB = 0;
    /**
     * Counts switches into an unestablished set that the vector did not match; once it exceeds
     * Config.dsErrorCount, both sets are reset.
     */
    private int errorCount;
    private int bounceCountA = 0;
    /**
     * Stays 0 until a bounce is certified, then becomes Config.dsBounceCnt; an opposite vector
     * arriving fewer window samples than this after the last similar one is ignored.
     */
    private int bounceCooldown;
    /**
     * windowState.sampleCount at the last similar vector or set switch, so the difference from the
     * current count measures isolation.
     */
    private long lastWindowCount;
    /**
     * Running direction accumulated from non-outlier smoothed vectors; a zero vector means nothing
     * has been accumulated yet.
     */
    private Vector3 lastAccepted;
    private Vector3 referenceAxis;
    private boolean bounceDetected;
    public static double TIME_SCALE = 1.6666666666666667;

    public DirectionDetector(Metric6Detector metrics, Metric13Tracker rotationTracker, GyroCornerDetector windowState) {
        this.setA = new DirectionFilter(velocityScale);
        this.setB = new DirectionFilter(velocityScale);
        this.metrics = metrics;
        this.rotationTracker = rotationTracker;
        this.windowState = windowState;
        // The y axis is used only for angles written to the log.
        this.referenceAxis = new Vector3();  //y axis direction
        referenceAxis.set(0.0, 1.0,0.0);
        this.lastAccepted = new Vector3();
        this.velocityScale = 0.3;
        this.velocityThreshold = velocityScale*Config.dsVelFactor;
        this.activeSet = setA;
        bounceCooldown = 0;
        errorCount = 0;
        bounceDetected = false;
    }

    boolean isOpposite(Vector3 newVec) {
        // For this vector, is it more aligned with the current set, or the opposite set?
        return activeSet.compareAngle(newVec) == DirectionFilter.Relation.OPPOSITE;
    }

    boolean isEstablished() {
        // Only setA is checked, because checkBounce always assigns both sets' states together.
        if (setA.establishState == DirectionState.NOT_ESTABLISHED) {
            return false;
        }
        return true;
    }

    // returns the direction state (forward/backward etc.) of the active set
    DirectionState determine(double velocity, Vector3 accel) {
        boolean inDirSet = false;

        // Any one of the three gates rejects the vector before either set is touched, so slow or
        // turning samples never cause a switch.
        if (velocity < velocityThreshold
            || rotationTracker.rollingSum >= 3.0
                || (windowState.gyroGravAngle < Config.dsGyroGravAngleThreshold)) {
            // too sharp a corner or turn
            return DirectionState.NOT_ESTABLISHED;
        }

        DirectionFilter.Relation relation = activeSet.classify(accel, velocity);  // classify a vector to 3 possible options. activeSet is the set to be tested
        switch (relation) {
            case SIMILAR:
                inDirSet = activeSet == setA;
                // A matching vector restarts the isolation clock that the OPPOSITE case measures
                // against.
                lastWindowCount = windowState.sampleCount;
                bounceDetected = false;
                break;
            case OPPOSITE:
                // Example: sampleCount 120, lastWindowCount 100 and bounceCooldown 30 give
                // isolation 20, which is below 30, so the vector is ignored. While bounceCooldown
                // is 0, a non-negative isolation is never ignored.
                long isolation = windowState.sampleCount - lastWindowCount;
                if (isolation < Config.dsBounceCnt) {
                    bounceDetected = true;
                }
                if (isolation < bounceCooldown) {
                    if (LogMsg.Mask.DirSet.log)
                        Log.d("DirSet", "AllSet bounce metr14.winCnt = " + windowState.sampleCount + " lastWinCnt = " + lastWindowCount + " angle = " + activeSet.lastAngle);
                    return DirectionState.NOT_ESTABLISHED;
                }
                // Got to possible direction change:
                activeSet = otherSet(activeSet); //swich sets (between a and b direction)
                inDirSet = activeSet == setA;
                lastWindowCount = windowState.sampleCount;
                // An unestablished set must also find the vector SIMILAR; otherwise the mismatch
                // counts as an error.
                if (activeSet.establishState == DirectionState.NOT_ESTABLISHED) {
                    relation = activeSet.classify(accel, velocity);
                    if (relation != DirectionFilter.Relation.SIMILAR) {
                        errorCount++;
                        if (errorCount > Config.dsErrorCount) {
                            reset();
                        }

                        if (LogMsg.Mask.ErrorMsg.log)
                            Log.d("DirSet", "Error: opposit direction is undefined set a vec count = " + setA.samples.currentSize + " set b vec count = " + setB.samples.currentSize + " errorCnt = " + errorCount);
                        return DirectionState.NOT_ESTABLISHED;
                    }
                }
                break;
            case UNDEFINED:
                return DirectionState.NOT_ESTABLISHED;
        }

        if (activeSet.establishState == DirectionState.NOT_ESTABLISHED) {
            // Lets labelling happen from this path too, using the running vector built by
            // checkUpdate.
            checkBounce();
        }
        if (LogMsg.Mask.DirSet.log) {
            if (inDirSet) {
                Log.d("DirSet","ASET ExitDetermine vel = " + velocity + " setAyAngle = " + setA.angleBetween(referenceAxis) + " accelDir = " + activeSet.establishState + " angle = " + activeSet.lastAngle + " currentSize = " + activeSet.samples.currentSize);
            }
            else {
                Log.d("DirSet","BSET ExitDetermine vel = " + velocity +" setByAngle = " + setB.angleBetween(referenceAxis) + " accelDir = " + activeSet.establishState + " angle = " + activeSet.lastAngle + " setByAngle = " + setB.angleBetween(referenceAxis) + " currentSize = " + activeSet.samples.currentSize);
            }
            if (LogMsg.Mask.DirSet.log)Log.d("DirSet","AllSet bounce dsBounceCnt = " + bounceCooldown + " metr14.winCnt = " + windowState.sampleCount + " lastWinCnt = " + lastWindowCount + " angle = " + activeSet.lastAngle);
        }
        // This is FORWARD or BACKWARD only after checkBounce has labelled the sets, so callers get
        // the active set's label.
        return activeSet.establishState;
    }

    /**
     * Returns to setA with all counters cleared. lastWindowCount is synced to the current sample
     * count so isolation starts from zero.
     */
    public void reset() {
        this.setA.reset();
        this.setB.reset();
        this.activeSet = setA;
        clearBounces();
        bounceCooldown = 0;
        errorCount = 0;
        lastWindowCount = windowState.sampleCount;
        bounceDetected = false;
    }

    void clearBounces() {
        bounceCountB = 0;
        bounceCountA = 0;
        lastAccepted.reset();
    }

    DirectionFilter otherSet(DirectionFilter filter) {
        // Any argument other than setA maps to setA.
        return filter == setA ? setB : setA;
    }

    public void checkUpdate(Vector3 newAccelSmooth) {
        boolean outlier;
        double angle;

        // With no accumulated direction the angle is 0, so the first vector passes whenever
        // Config.dsOutlierThreshold is positive.
        if (lastAccepted.isNonZero()) {
            angle = Vector3.angleBetween(newAccelSmooth, lastAccepted);
        } else {
            angle = 0.0;
        }
        // The negated comparison also marks a NaN angle as an outlier.
        outlier = !(angle < Config.dsOutlierThreshold);

        if (LogMsg.Mask.DirSet.log) {
            double angSetA = setA.angleBetween(newAccelSmooth);
            double angSetB = setB.angleBetween(newAccelSmooth);
            double angSetAB = setB.angleBetween(setA.getLastSample());
            Log.d("DirSet", "checkUpdateDir angleSetA = " + angSetA + " angleSetB = " + angSetB + " angleBetweenSets = " + angSetAB + " outlierAngle = " + angle);
        }

        double yangleProd = Vector3.angleBetween(newAccelSmooth, referenceAxis);
        if (LogMsg.Mask.DirSet.log)
            Log.d("DirSet", "yangle yangleProd = " + yangleProd + " metr13.totalGyroAngle = " + rotationTracker.rollingSum + " metr6.velSum" + metrics.accumulatedSpeed);

        if (outlier) {
            // An outlier discards the running direction and both bounce counts, so certification
            // needs two fresh hits.
            clearBounces();
        } else {
            // Apply this dir vec to the last-avg dir vec, and check for a bounce:
            lastAccepted.increment();
            lastAccepted.add(newAccelSmooth);
            if (LogMsg.Mask.DirSet.log) {
                double angSetA = setA.angleBetween(lastAccepted);
                double angSetB = setB.angleBetween(lastAccepted);
                Log.d("DirSet", "checkUpdateDirProd angleSetA = " + angSetA + " angleSetB = " + angSetB + " setAyAngle = " + setA.angleBetween(referenceAxis) + " setByAngle = " + setB.angleBetween(referenceAxis));
            }

            // The result only decides whether a log line is written here.
            if (checkBounce())
            {    if (LogMsg.Mask.DirSet.log)Log.d("DirSet", "ExitCheckUpdateDir accelDir = " + setA.establishState);
            }
        }
    }

    boolean checkBounce() {
        boolean bounceCerts = false;
        // Both sets must have enough samples, and a zero angle to either set is treated as no
        // information.
        if (!setA.hasEnoughSamples() || !setB.hasEnoughSamples()) return bounceCerts;
        double angle = setA.angleBetween(lastAccepted);
        if (angle == 0)  return bounceCerts;
        double angb = setB.angleBetween(lastAccepted);
        if (angb == 0) return bounceCerts;
        double angab = setB.angleBetween(setA.getLastSample());
        if (LogMsg.Mask.DirSet.log)Log.d("DirSet","angle between sets = " + angab + "setAmaxCount" + setA.samples.currentSize + "setBmaxCount" + setB.samples.currentSize);

        // In this mode nothing is ever certified; both sets are reset once both exceed
        // Config.dsMaxVectorCount vectors.
        if (Config.dsIsResetSets) {
            if (setA.samples.currentSize > Config.dsMaxVectorCount && setB.samples.currentSize > Config.dsMaxVectorCount) {
                reset();
            }
            return bounceCerts;
        }

        // The sets must be at least Config.dsAngleBetweenSets apart before the running vector can
        // label them.
        if (angab < Config.dsAngleBetweenSets) {
            return false;
        }

        // A hit means the running vector lies within dsAngleBetweenSets minus 90 of setA; for
        // example, a setting of 150 gives a limit of 60.
        if (angle < Config.dsAngleBetweenSets -90) {
            bounceCountA++;
            // Counts are not cleared on certification, so every later hit re-labels the sets and
            // refreshes bounceCooldown.
            if (bounceCountA > 1) {
                setB.establishState = DirectionState.BACKWARD;
                setA.establishState = DirectionState.FORWARD;
                bounceCerts = true;
                bounceCooldown = Config.dsBounceCnt;
            }
        } else {
            // setB is tested only when the vector is not near setA.
            if (angb < Config.dsAngleBetweenSets -90) {
                bounceCountB++;
                if (bounceCountB > 1) {
                    setA.establishState = DirectionState.BACKWARD;
                    setB.establishState = DirectionState.FORWARD;
                    bounceCerts = true;
                    bounceCooldown = Config.dsBounceCnt;
                }
            }
        }

        return bounceCerts;
    }
}
