/*
 * Tracks how far the averaged motion vector turns from one window to the next. Sensor samples are
 * summed until an end request and averaged into one vector per window. Once the ring of windows is
 * full, the newest vector is compared with each earlier one. The resulting angles feed a latching
 * readiness flag, a two-window angle sum and optional writer output. onBegin brings the tracker
 * online, addSample accumulates, onEnd asks for an end, and computeAngles does the work only after
 * that end is consumed; onCommand takes the tracker offline.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.states.StateServer;

public class Metric10Tracker extends MotionDetector {
    public final double angles[];
    final double angleDiffs[];  // angles[i] minus acos(past magnitude / latest magnitude) in degrees, or -1 when the past sample is not shorter
    final int queueSize;
    public volatile double latestAngle;
    private double prevAngle = 0;
    public double angleSum = 0;
    private int mode;
    private int lastMode;
    private Vector3 currentSample;
    private int count;
    private double summedAngles;
    private double longVectorAngle;

    Vector3 latestSample;
    Vector3 pastSample;

    private boolean ready;
    public boolean done = false;

    ArrayQueue<Vector3> sampleQueue;

    final int angleCount;

    private MotionDataWriter writer;
    private MotionDataWriter.FlushMode writeKind;

    StateServer.StateMachine.EventType state;

    public Metric10Tracker(MotionDataWriter motionDataWriter, MotionDataWriter.FlushMode writeMode, float angleSmoothingFactor, int angleCount) {
        writer = motionDataWriter;
        writeKind = writeMode;
        angles = new double[angleCount];
        angleDiffs = new double[angleCount];
        // One slot more than angles, so the newest vector can be paired with angleCount older
        // ones.
        queueSize = angles.length + 1;
        sampleQueue = new ArrayQueue<>(Vector3[].class, Vector3.class, queueSize);
        this.angleCount = angles.length;

        resetState();
    }

    private void loadNextSample() {
        // currentSample is the queue's object for the window in progress; it is zeroed here and
        // then summed into by addSample.
        currentSample = sampleQueue.getNextObj();
        currentSample.set(0, 0, 0);
    }

    public void clearReady() {
        ready = false;
    }

    public boolean anglesExceedThresholds() {
        // Reads the first three angles, so angleCount must be at least three.
        if ((angles[0] > 13.0) || (angles[1] > 18.0) || (angles[2] > 25.0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ready latches: it stays true until clearReady or resetState clears it.
     */
    public boolean updateReady() {
        if (anglesExceedThresholds()) {
            ready = true;
        }

        return ready;
    }

    public void addSample(SensorSample sample) {
        if (!isRunning()) return;

        currentSample.add(sample.values[0], sample.values[1], sample.values[2]);

        count++;
    }

    StateServer.StateMachine.EventType computeAngles() {
        state = StateServer.StateMachine.EventType.AC_IGNORE;

        if (!isRunning()) return state;

        if (!consumeEnd()) return state;

        // Turns the window sum into a mean over the samples added since the last window.
        currentSample.divideBy(count);
        latestSample = currentSample;
        count = 0;

        // Until the queue is full there are not enough past windows, so the mean is only stored
        // and no angles are computed.
        if (sampleQueue.isNotFull()) {
            loadNextSample();
            return state;
        } else {
            isPending = true;
        }

        summedAngles = 0.0;

        for (int i = 0; i < queueSize - 1; i++) {
            // With angleCount 3 the queue holds four vectors, and i = 0, 1, 2 reads positions 2, 1
            // and 0.
            pastSample = sampleQueue.get(queueSize - 2 - i);
            angles[i] = Vector3.angleBetween(pastSample, latestSample);
            if(pastSample.getMagnitude() < latestSample.getMagnitude()) {
                // Subtracts the angle at which the shorter vector would be the projection of the
                // longer one: past magnitude 5 and latest 10 give acos(0.5) = 60 degrees, so an
                // angle of 75 leaves 15.
                angleDiffs[i] = angles[i] - Math.acos(pastSample.getMagnitude() / latestSample.getMagnitude()) / Math.PI * 180.0;
            } else {
                angleDiffs[i] = -1.0;
            }
        }

        updateReady();

        // Dequeues so that the next loadNextSample has room in the full queue.
        sampleQueue.dequeue();

        loadNextSample();

        latestAngle = angles[0];
        // Sum of the current and previous angles[0] values.
        angleSum = prevAngle + latestAngle;
        prevAngle = latestAngle;

        if (writer != null) {
            writer.writeKey("Metric10 writeMode timestamp angle0 angle1 winlen sliderlen eventid seqNum", writeKind,
                    new double[]{angles[0], angles[1], mode});
        }

        if (LogMsg.Mask.Metric10Msg.log) {
            Log.d("Metr10", " angle[0] = " + angles[0] + " angle[2] = " + angles[2] + " angleSum = " + angleSum + " longVectorAngle = " + longVectorAngle + " summedAngles = " + summedAngles);
        } else if (LogMsg.Mask.Metric10Msg.log) {
            Log.i("Metr10", " angle[0] = " + angles[0] + " angleDiff[0] = " + angleDiffs[0] + " angle[1] = " + angles[1]
                    + " angleDiff[1] = " + angleDiffs[1] + " angleDiff[2] = " + angleDiffs[2] + " angleDiff[3] = " + angleDiffs[3] + " angleSum = " + angleSum);
        }

        return state;
    }

    @Override
    void resetState() {
        // A value of 30 exceeds all three thresholds, so anglesExceedThresholds returns true right
        // after a reset until new angles are computed.
        angles[2] = angles[1] = angles[0] = 30.0;
        done = false;
        ready = false;
        sampleQueue.makeEmpty();
        lastMode = mode;

        count = 0;
        summedAngles = 0.0;
        longVectorAngle = 0.0;
        latestSample = null;

        loadNextSample();
    }

    @Override
    public void onEnd() {
        requestEnd();
    }

    public void onBegin(int entryCount, int mode) {
        this.mode = mode;
        if (LogMsg.Mask.UnfrequentMsg.log) Log.d("Metr10", "started before begin");
        goOnline();
    }

    public void onCommand(int command) {
        if (!isRunning()) return;

        // command 2 resets the tracker state
        if (command == 2) {
            resetState();
        }
        // Any command received while running takes the tracker offline, not only command 2.
        goOffline();
    }
}
