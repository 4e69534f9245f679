/*
 * Turns linear acceleration samples into motion events. Each sample's time is rebased to
 * milliseconds since the first sample and fed to SpectralStepDetector. Every completed grid yields
 * a GridPeaks, which is kept in a window of three. Once three are held, the middle one's leading
 * index is tested against its older and newer neighbours; agreement yields LS_MOVINGFAST,
 * otherwise the call returns AC_IGNORE or AC_UNKNOWN. Calls are expected from a single sample
 * stream in time order.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer;

public class StepEventGenerator {

    private MotionDataWriter eventSink = null;
    private MotionDataWriter.FlushMode eventTag;
    private SpectralStepDetector stepDetector;
    private ArrayQueue<GridPeaks> sampleWindow;
    private boolean firstSample;
    private long startTimestamp;

    /**
     * Returns the most recently constructed instance, or null before any has been built.
     */
    public static StepEventGenerator getInstance() {
        return instance;
    }

    public StepEventGenerator(MotionDataWriter eventSink, MotionDataWriter.FlushMode eventTag) {
        instance = this;
        firstSample = true;
        this.eventSink = eventSink;
        this.eventTag = eventTag;
        stepDetector = new SpectralStepDetector();
        sampleWindow = new ArrayQueue<>(GridPeaks[].class, GridPeaks.class, 3);
    }

    /**
     * @return LS_MOVINGFAST when the tested peak is confirmed by its neighbours, otherwise AC_IGNORE or AC_UNKNOWN
     */

    public StateServer.StateMachine.EventType onSample(SensorSample linearAccelSample) {
        StateServer.StateMachine.EventType eventValue = StateServer.StateMachine.EventType.AC_IGNORE;

        // The first non-null sample sets the time origin; reset re-arms this.
        if (firstSample && linearAccelSample != null) {
            startTimestamp = linearAccelSample.timestamp;
            firstSample = false;
        }

        if (linearAccelSample == null){
            // end of calibration window
            Log.e("BumpsMon", "end of calibration window is not supported at the moment, also we should change to use not nano timestamp because it does not show real time - the other timestamp should be used");
            return eventValue;
        }
        // time in milliseconds since the first sample; the window holds 3 grid peaks of which y[1] is "now", y[2] is new value, y[0] is old
        final long time_now = (linearAccelSample.timestamp - startTimestamp)/1000/1000;

        // make a sample and return a spectrum
            if (! stepDetector.addSample(time_now, linearAccelSample.values[0], linearAccelSample.values[1], linearAccelSample.values[2])) {
            return eventValue;

        }



        // a spectrum was produced, now add it to the window
        GridPeaks y2 = sampleWindow.getNextObj();
        // The spectrum is written into the queue's next GridPeaks slot, which becomes the newest
        // entry.
        stepDetector.emitSpectrum(y2);

        // The first two spectra only fill the window.
        if (sampleWindow.isNotFull()) {
            return eventValue;
        }
        GridPeaks y1 = sampleWindow.get(1);
        GridPeaks y0 = sampleWindow.get(0);
        GridPeaks y2new = sampleWindow.get(2);

        // Case A accepts the tested index when both neighbours have a leading index within one of
        // it. Case B accepts it when both neighbours hold it as a peak.
        int testedInd = y1.getIndex0();

        // Case A
        Boolean aCond = (
                (y0.isIndex0(testedInd + 1) || y0.isIndex0(testedInd) || y0.isIndex0(testedInd - 1))
                        && ((y2new.isIndex0(testedInd + 1) || y2new.isIndex0(testedInd) || y2new.isIndex0(testedInd - 1)))
        );

        // Case B
        Boolean bCond = (y0.isPeakIndex(testedInd) && y2new.isPeakIndex(testedInd));

        // Dropping the oldest entry leaves two, so from now on every new spectrum is evaluated.
        GridPeaks oldPeaks = sampleWindow.dequeue();

        // LOG this method results.

        double speed = 2.7/(testedInd*y1.gridSpacing/1000);

        if (aCond | bCond ){
            eventValue = StateServer.StateMachine.EventType.LS_MOVINGFAST;
        }
        else {
            // Config.STAND_ALONE_METRIC chooses between reporting AC_UNKNOWN and AC_IGNORE when
            // neither case holds.
            eventValue = Config.STAND_ALONE_METRIC?StateServer.StateMachine.EventType.AC_UNKNOWN:StateServer.StateMachine.EventType.AC_IGNORE;
        }

        if (eventSink != null) {
            eventSink.writeKey("Metr8 timestamp speed event testedInd gridSpacing", eventTag, new double[]{linearAccelSample.timestamp, speed, eventValue.eventCode, testedInd, y1.gridSpacing});
        }

        if (LogMsg.Mask.Metric8Msg.log) {
            Log.i("Metr8", " timeStamp = " + linearAccelSample.timestamp + " velocity = " + speed*2.2356/*convertion to mph*/  + " calcEvent = " + eventValue + " aCond = " + aCond + " bCond = " + bCond + " testedInd = " + testedInd + " gridSpacing = " + y1.gridSpacing);
        }

        return eventValue;
    }

    /**
     * Only the time origin is re-armed; buffered samples and the spectrum window are kept.
     */
    public void reset() {
        // new calibration cycle
        firstSample = true;
    }

    /**
     * Set by each constructor call, so the last instance built wins.
     */
    private static StepEventGenerator instance;

}
