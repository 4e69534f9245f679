/*
 * Integrates three-axis angular rate samples into a unit quaternion for each window. When an end
 * request is consumed, it reports the window's total rotation angle in degrees, along with the
 * mean and sample variance of the rate magnitude. Each window's quaternion and angle fill a
 * five-slot values array taken from a small queue. Once the queue is full, the newest angle is
 * added to the one at position 1 to give rollingSum, and GR_CHANGED is returned. onBegin starts
 * the tracker only when the gyro is active, addSample integrates, onEnd requests an end and
 * computeAngle closes the window.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer;

public class Metric13Tracker extends MotionDetector {
    private int windowSize;
    public ArrayQueue<SampleVector> sampleQueue;
    private long lastTimestamp;
    private final float[] deltaQuat = new float[4];
    private float[] quaternion;

    private double[] output;

    public volatile double latestAngle;

    public double rollingSum;

    private int count;
    private double totalSum;
    private double sumSquares;

    double[] scratch;

    double[] lastOutput;

    private float latestSpeed;
    private double latestMean;
    public double latestVar;

    private int remaining;

    StateServer.StateMachine.EventType state;

    private MotionDataWriter writer;
    private MotionDataWriter.FlushMode writeMode;

    private final float radToDeg;

    private void resetQuaternion() {
        quaternion[0] = 1f;
        quaternion[1] = 0f;
        quaternion[2] = 0f;
        quaternion[3] = 0f;
    }

    public Metric13Tracker(MotionDataWriter motionDataWriter, MotionDataWriter.FlushMode writeMode, float angleSmoothingFactor) {
        radToDeg = (float)(180.0 / Math.PI);
        writer = motionDataWriter;
        this.writeMode = writeMode;
        // quaternion and sampleQueue must exist before resetState, because it calls
        // loadNextSample, which writes to both.
        quaternion = new float[4];
        scratch = new double[2];

        sampleQueue = new ArrayQueue<>(SampleVector[].class, SampleVector.class, 3);
        // Five output slots hold the four quaternion components and the angle, so each
        // SampleVector's values must have at least five entries.
        windowSize = 4 + 1;
        resetState();

        count = 0;
        totalSum = 0.0;
        sumSquares = 0.0;
    }

    private void loadNextSample() {
        // Resetting the quaternion here makes each window's result the rotation within that window
        // only, not the rotation since the start.
        output = sampleQueue.getNextObj().values;
        for(int i = 0; i < windowSize; i++) {
            output[i] = 0.0;
        }
        resetQuaternion();
    }

    public void addSample(SensorSample sample)
    {
        if (!isRunning()) return;

        // The first sample after a reset only sets the time base, since there is no interval to
        // integrate over yet.
        if(lastTimestamp == 0) {
            lastTimestamp = sample.timestamp;
            return;
        }

        final float dT = (sample.timestamp - lastTimestamp) * Config.NS2S;
        lastTimestamp = sample.timestamp;
        float x = sample.values[0];
        float y = sample.values[1];
        float z = sample.values[2];
        latestSpeed = (float)Math.sqrt(x * x + y * y + z * z);
        // The axis is normalized only above 0.001 to avoid dividing by a near-zero length; below
        // that, the rotation angle is tiny.
        if (latestSpeed > 0.001f) {
            x /= latestSpeed;
            y /= latestSpeed;
            z /= latestSpeed;
        }

        // Rotation over dT as a unit quaternion, applied to the accumulated orientation
        final float thetaOverTwo = latestSpeed * dT / 2.0f;
        final float sinThetaOverTwo = (float)Math.sin(thetaOverTwo);
        final float cosThetaOverTwo = (float)Math.cos(thetaOverTwo);
        deltaQuat[0] = cosThetaOverTwo;
        deltaQuat[1] = sinThetaOverTwo * x;
        deltaQuat[2] = sinThetaOverTwo * y;
        deltaQuat[3] = sinThetaOverTwo * z;

        // The product is taken from the orientation before this sample.
        final float q0 = quaternion[0], q1 = quaternion[1], q2 = quaternion[2], q3 = quaternion[3];
        // Computes deltaQuat times the old quaternion, so the new step is applied on the left.
        quaternion[0] = (deltaQuat[0] * q0 - deltaQuat[1] * q1 - deltaQuat[2] * q2 - deltaQuat[3] * q3);
        quaternion[1] = (deltaQuat[0] * q1 + deltaQuat[1] * q0 + deltaQuat[2] * q3 - deltaQuat[3] * q2);
        quaternion[2] = (deltaQuat[0] * q2 - deltaQuat[1] * q3 + deltaQuat[2] * q0 + deltaQuat[3] * q1);
        quaternion[3] = (deltaQuat[0] * q3 + deltaQuat[1] * q2 - deltaQuat[2] * q1 + deltaQuat[3] * q0);

        remaining--;

        totalSum += latestSpeed;
        sumSquares += latestSpeed * latestSpeed;
        count++;
    }

    StateServer.StateMachine.EventType computeAngle() {
        state = StateServer.StateMachine.EventType.AC_IGNORE;

        if (!isRunning()) return state;

        if (!consumeEnd()) return state;

        latestMean = totalSum / count;
        // Sample variance from the running sums: speeds 1, 2 and 3 give a sum of 6, squares of 14,
        // a mean of 2 and (14 - 12) / 2 = 1. count must be at least two for a finite result.
        latestVar = (sumSquares - count * latestMean * latestMean) / (count - 1);

        if(LogMsg.Mask.Metric11Msg.log) Log.i("Metr13", "latestVar = " + latestVar + " tail = " + count + " totalSum = " + totalSum + " latestMean = " + latestMean + " isRunning = " + isRunning());

        count = 0;

        totalSum = 0.0;
        sumSquares = 0.0;

        output[0] = quaternion[0];
        output[1] = quaternion[1];
        output[2] = quaternion[2];
        output[3] = quaternion[3];
        // For a unit quaternion w = cos(angle/2), so w = 0.5 gives 2 * 60 = 120 degrees.
        output[4] = 2*Math.acos(output[0])*radToDeg;
        latestAngle = output[4];

        if(LogMsg.Mask.Metric11Msg.log) Log.i("Metr13", "angle = " + output[4] + " angle cos = " + output[0] + " latestAngle = " + latestAngle);

        // Written before the queue check, so every window is recorded, including those before the
        // queue fills.
        if (writer != null) {
            writer.writeKey("Metric13 writeMode timestamp angle", writeMode, new double[]{output[4]});
        }

        // Before the queue fills, the window is kept and AC_IGNORE is returned.
        if(sampleQueue.isNotFull()) {
            loadNextSample();
            return state;
        }

        isPending = true;

        state = StateServer.StateMachine.EventType.GR_CHANGED;

        // Sums this window's angle with the angle at queue position 1, read before the dequeue
        // below shifts positions.
        rollingSum = output[4] + sampleQueue.get(1).values[4];

        lastOutput = output;

        sampleQueue.dequeue();

        loadNextSample();

        return state;
    }

    @Override
    void resetState() {
        lastTimestamp = 0;
        count = 0;
        totalSum = 0.0;
        sumSquares = 0.0;
        sampleQueue.makeEmpty();
        loadNextSample();
    }

    @Override
    public void onEnd() {
        requestEnd();
    }

    public void onBegin(int entryCount, int mode) {
        // Without an active gyro the tracker is not brought online, so addSample and computeAngle
        // stay idle.
        if(SensorReader.gyroActive) {
            goOnline();
            resetState();
        }
    }

    public void onCommand(int command) {
        if (!isRunning()) return;

        // command 2 resets the tracker state
        if (command == 2) {
            resetState();
        }
        // Any command while running takes the tracker offline; command 2 also resets it first.
        goOffline();
    }
}
