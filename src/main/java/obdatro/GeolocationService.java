/*
 * Feeds Android location callbacks into a shared DataBlock of LocationSample. init stores the
 * block and the handlers. start registers for GPS updates, but only after init, and sets started;
 * stop clears it and unregisters. While started, each fix is written into the next pooled sample.
 * The data log handler gets message 20 when the block queue is full, and the callback handler gets
 * EVENT_LOCATION_NEWDATA while the queue holds data. Provider callbacks keep gpsEnabled and
 * networkEnabled current.
 */
package obdatro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;

/**
 * Listens to GPS location updates, stores them in a data block and
 * notifies the data log and callback handlers.
 */
public class GeolocationService implements LocationListener {

    private Handler callbackHandler;

    private Handler dataLogHandler;

    private DataBlock<LocationSample> samples;

    /**
     * Gates onLocationChanged; volatile so a change made by start or stop is visible across
     * threads.
     */
    private volatile boolean started = false;

    private boolean gpsEnabled;

    private boolean networkEnabled;

    private LocationManager locationManager;

    /**
     * Only set by its initializer, so requestUpdates registers for GPS whenever it runs.
     */
    private boolean gpsAllowed = true;

    private long lastFixTime;

    @Override
    public void onLocationChanged(Location newLocation) {
        if (LogMsg.Mask.LocationService.log)
            Log.d("geolocationService", "entry to onLocationChanged");
        if (!started)
            return;

        // The sample is taken from the pool and overwritten in place; elapsedSinceLast becomes the
        // elapsed value stored with the fix.
        LocationSample sample = samples.getNext();
        sample.update(newLocation, samples.elapsedSinceLast());

        if (samples.blockQueue.isFull()) {
            if (LogMsg.Mask.UnfrequentMsg.log)
                Log.i("geolocationService", "location storage is full");
            // A failed send is only logged, and only when the error mask is on; the fix stays in
            // the block either way.
            if (!dataLogHandler.sendEmptyMessage(20) && LogMsg.Mask.ErrorMsg.log) {
                Log.e("geolocationService", "sendEmptyMessage td_LOCATION to datalogserver failed");
            }
        }

        if (samples.queue.hasData()) {
            // The callback handler gets EVENT_LOCATION_NEWDATA whenever the queue holds data.
            if (!callbackHandler.sendEmptyMessage(CallbackMessageHandler.EVENT_LOCATION_NEWDATA)) {
                if (LogMsg.Mask.UnfrequentMsg.log)
                    Log.d("geolocationService", "sendEmptyMessage to callback failed");
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only AVAILABLE counts as enabled; any other status marks the provider off.
        boolean enabled = status == LocationProvider.AVAILABLE;

        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            networkEnabled = enabled;
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsEnabled = enabled;
        }

        checkProviders("The last location provider is no longer available");
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Unlike the disable and status paths, enabling does not call checkProviders.
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            networkEnabled = true;
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsEnabled = true;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            networkEnabled = false;
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsEnabled = false;
        }

        checkProviders("The last location provider was disabled");
    }

    private void checkProviders(String message) {
        if (started && !networkEnabled && !gpsEnabled) {
        }
    }

    public GeolocationService(final Context context, MotionDataWriter logger) {
        // A missing manager is only logged; construction continues.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            if (LogMsg.Mask.ErrorMsg.log)
                Log.e("geolocationService", "Could not get location manager.");
        }

        lastFixTime = 0;
       
    }

    private void removeUpdates() {
        locationManager.removeUpdates(this);
    }

    private void requestUpdates() {
        try {
            if (gpsAllowed) {
                // Minimum time 0 and minimum distance 0 ask for every fix the provider produces.
                // gpsEnabled is set on registration, before any provider callback.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
                gpsEnabled = true;
            }
            
        } catch (SecurityException e) {
            if (LogMsg.Mask.ErrorMsg.log) {
                Log.e("geolocationService", "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
                com.elnonex.commonlib.utils.StackTraceLogger.getStackTraceString(e, "geolocationService");
            }

            
        }
    }

    public void init(DataBlock<LocationSample> samples, Handler dataLogHandler) {
        if (LogMsg.Mask.UnfrequentMsg.log)
            Log.d("geolocationService", "startService");
        // Ignored while running, so the block and handlers cannot change mid-run.
        if (started) return;
        // The callback handler is whatever CallbackMessageHandler.instance holds when init runs.
        this.callbackHandler = CallbackMessageHandler.instance;
        this.dataLogHandler = dataLogHandler;
        this.samples = samples;
        started = false;
    }

    public void start() {
        // Without a prior init there is no block, and start does nothing.
        if (samples == null)
            return;
        if (started) return;

        requestUpdates();

        started = true;
    }

    public void stop() {
        if (!started)
            return;

        // started is cleared before unregistering, so a fix arriving in between is dropped.
        started = false;
        removeUpdates();
    }

    public boolean isStarted() {
        return this.started;
    }
}
