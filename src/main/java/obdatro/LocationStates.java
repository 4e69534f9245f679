/*
 * Turns each LocationSample into a state-machine event. A fix with nonzero accuracy becomes the
 * current position and triggers LS_POS_READY. The sample is then classified: LS_MOVINGFAST when
 * the computed or platform speed exceeds the active threshold, AC_IGNORE when the platform speed
 * is above Config.lsNotMovingSpeed, and LS_ONLY_POS_READY otherwise. Events other than AC_IGNORE
 * go to StateServer. start arms a reset of the reference point when the listener was stopped, and
 * the two use…Threshold methods switch between the Config thresholds.
 */
package obdatro;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;
import com.elnonex.obdatro.states.StateServer;

public class LocationStates {

    private static LocationStates instance;
    /**
     * Static count of consecutive LS_MOVINGFAST results; any other result resets it, as does start
     * on a stopped listener.
     */
    private static int movingFastCount = 0;
    private long prevTimestamp=0;
    private double prevLat, prevLon;
    private float[] distanceResult;

    private long timestamp;
    private double lat, lon;
    public volatile static double platformSpeed;
    public volatile static double lastAccuracy;

    private boolean needsInit = false;
    private double speedThreshold;

    private Context context;
    private MotionDataWriter dataLogger;
    private GeolocationService locationListener;
    private MotionDataWriter.FlushMode logChannel;

    public LocationStates(Context context, GeolocationService service, MotionDataWriter dataLogger, MotionDataWriter.FlushMode channel) {
        this.dataLogger = dataLogger;
        this.logChannel = channel;
        this.context = context;
        locationListener = service;

        prevLon = 0f;
        prevLat = 0f;
        distanceResult = new float[3];

        // The exit threshold is active until useNormalThreshold is called.
        useExitThreshold();
        instance = this;
    }

    public StateServer.StateMachine.EventType process(LocationSample sample,
                                                      DataBlock<LocationSample> locationBlock) {

        double speedThreshold = this.speedThreshold; // the member variable might
                                                     // change!
        StateServer.StateMachine.EventType locationEvent = StateServer.StateMachine.EventType.AC_IGNORE;
        double accuracy = sample.getAccuracy();
        double mySpeed = 0.f;
        float distance = 0f;
        // After start, the first fix with nonzero accuracy becomes the reference point; earlier
        // zero-accuracy fixes return AC_IGNORE and change nothing.
        if (needsInit && accuracy != 0f) { //only use when accuracy is not zero.
            prevTimestamp = sample.gpsTimeMs;
            prevLat = sample.getLat();
            prevLon = sample.getLon();
            needsInit = false;
        } else if(needsInit) {
          return locationEvent;   //just think of it as invalid...
        }
        // Zero-accuracy fixes leave lat, lon and timestamp unchanged but still reach the speed
        // classification below through the platform speed.
        if (accuracy != 0f) { //only use when the accuracy is non zero
            //update this new data always
            timestamp = sample.gpsTimeMs;
            lat = sample.getLat();
            lon = sample.getLon();
            lastAccuracy = accuracy;
            StateServer.getInstance().process(StateServer.StateMachine.EventType.LS_POS_READY, -1);
        }

        platformSpeed = sample.getSpeed();
        if(LogMsg.Mask.ToastMsgs.log) {
            Toast.makeText(context,"LocationStates" +" platformSpeed = " +  ((int) Math.round(platformSpeed*10)),  Toast.LENGTH_LONG).show();
        }
        //perform a distance check that the new point is far enough from the previous point
        if( ( speedThreshold * (sample.gpsTimeMs - prevTimestamp) )/(1000.f) > accuracy ) {
            if (Config.isMySpeedCalc) {
                Location.distanceBetween(prevLat, prevLon, lat, lon,
                        distanceResult);
                distance = distanceResult[0];
                // Meters times 1000 over milliseconds gives m/s. Example: 100 m over 10000 ms
                // gives 10.
                mySpeed = ((distance * 1000.f) / (sample.gpsTimeMs - prevTimestamp));
            } //else we just use the platform speed
            //update prev
            prevLat = lat;
            prevLon = lon;
            prevTimestamp = sample.gpsTimeMs;
        }
        // Either speed alone above the threshold is enough.
        if((Config.isMySpeedCalc && mySpeed > speedThreshold) || platformSpeed > speedThreshold) {

            locationEvent = StateServer.StateMachine.EventType.LS_MOVINGFAST;
            movingFastCount++;
        } else if ( platformSpeed > Config.lsNotMovingSpeed ) {

            movingFastCount = 0;
            locationEvent = StateServer.StateMachine.EventType.AC_IGNORE;
        } else {
            movingFastCount = 0;
            locationEvent = StateServer.StateMachine.EventType.LS_ONLY_POS_READY;
        }
        if( locationEvent != StateServer.StateMachine.EventType.AC_IGNORE ) {
            StateServer.getInstance().process(locationEvent, -1);
        }
        if (LogMsg.Mask.LocationStates.log)
            Log.d("LocationStates", "timestamp=" + sample.gpsTimeMs + " distance=" + distance + " platformSpeed = " + platformSpeed + " acc=" + accuracy + " speedThres = " + speedThreshold
                    + " lon=" + lon + " lat=" + lat + " repMovingFastCount = "
                    + movingFastCount + " prevTimeStamp=" + prevTimestamp);
        if (dataLogger != null) {
            this.dataLogger.writeKey("LocationEvents distance speed event", logChannel,
                    sample.gpsTimeMs, distance, mySpeed, locationEvent.getCode());

        }

        return locationEvent;
    }

    public static LocationStates getInstance() {
        return instance;
    }

    public double getPrevLat() {
        return prevLat;
    }

    public double getPrevLon() {
        return prevLon;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLat() {
        return lat;
    }
    /**
     * Math.round rounds half up, so 2.5 gives 3.
     */
    public static int getRoundedAccuracy() {

        return (int) Math.round(lastAccuracy);
    }

    public static int getRoundedPlatformSpeed() {

        return (int) Math.round(platformSpeed);
    }

    public double getLon() {
        return lon;
    }

    /**
     * @return the timestamp of the most recent location fix
     */
    public long getFixTimestamp() {
        return timestamp;
    }

    public void start() {

        // A reference reset happens only when the listener was stopped; calling start on a running
        // listener keeps the current reference.
        if (!locationListener.isStarted()) {
            movingFastCount = 0;
            needsInit = true;
        }
        locationListener.start();
        if (LogMsg.Mask.LocationStates.log)
            Log.d("LocationStates", "just started");
    }

    public void stop() {

        // Only stops the listener; position, reference and counts are kept.
        locationListener.stop();
        if (LogMsg.Mask.LocationStates.log)
            Log.d("LocationStates", "just stopped");

    }

    public void useNormalThreshold() {
        speedThreshold = Config.speedThreshold;
    }

    public void useExitThreshold() {
        speedThreshold = Config.exitSpeedThreshold;
    }

    public static int getMovingFastCount() {
        return movingFastCount;
    }
}
