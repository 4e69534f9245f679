package obdatro;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.obdatro.serviceMotion.Config;

/**
 * Filters each linear acceleration sample and pairs the result with a raw sample taken from a
 * fixed-length delay queue.
 */
public class DelayLine {
    Vector3 currentSample;

    final ImuFilter imuFilter;
    final ArrayQueue<Vector3> delayQueue;

    final MotionDataWriter eventSink;
    private final MotionDataWriter.FlushMode eventTag;

    /**
     * Accept each new sample (of 3 axes) of the raw linear acceleration sensor
     * Perform IIR filtering to the entire 3-axis input signal
     * Queue the raw 3-axis samples
     */
    public DelayLine(MotionDataWriter eventSink, MotionDataWriter.FlushMode eventTag) {
        this.eventSink = eventSink;
        this.eventTag = eventTag;
        delayQueue = new ArrayQueue<>(Vector3[].class, Vector3.class, Config.delaySampleCnt);
        imuFilter = new ImuFilter();
    }

    public void push(double linAccelResult[], double newAccel[], long timestamp) { // 'newAccel is the raw sample of the 3-axis LINEAR accelerometer'
        currentSample = delayQueue.getNextObj(); //reuse old position, it will be erased by set method
        currentSample.set(newAccel[0], newAccel[1], newAccel[2]);

        imuFilter.filterSample(linAccelResult, newAccel, timestamp);

        Vector3 delayedSample;
        // While the queue fills, its oldest sample is only read, so the queue grows; once it is
        // full, one sample leaves per push, so the lag stays constant.
        if (delayQueue.isNotFull()) {
            // return oldest item (front) (do not remove)
            delayedSample = delayQueue.getFront();
        } else {
            // return and remove oldest item (front)
            delayedSample = delayQueue.dequeue();
        }

        if (eventSink != null) {
            eventSink.writeKey("LinearAccel timestamp, --no delay linear x y z; delayed linear x y z;-- a0, a1, b1, b2", eventTag, new double[]{timestamp, imuFilter.lowPass.a0, imuFilter.lowPass.a1, imuFilter.lowPass.b1, imuFilter.lowPass.b2, delayQueue.currentSize, delayQueue.back, delayQueue.front, delayQueue.qLen});
        }

        delayedSample.differenceTo(linAccelResult);
    }

        /**
         * Empties the delay queue and restarts the filter with the given period
         * when configChangedMask is 2
         */
        public void onConfigChanged(float period, int configChangedMask ){
            // Other mask values are ignored. Emptying the queue makes the delay refill from the
            // next samples, and the filters prime again on the next sample.
            if (configChangedMask == 2) {
                delayQueue.makeEmpty();
                imuFilter.setPeriodMs(period);
            }
        }


}
