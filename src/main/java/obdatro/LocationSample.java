/*
 * Holds one location fix in a fixed array: latitude, longitude, speed, accuracy, elapsed value and
 * distance from the previous fix, plus wall-clock and GPS times. update fills the array and chains
 * the distance through the static lastLat and lastLon. Because these are shared by all instances,
 * distance is measured from the last update on any sample. The first update since class load gets
 * distance 0.
 */
package obdatro;

import android.location.Location;

public class LocationSample {
    public double[] values = new double[6];

    public long wallTimeMs;
    public long gpsTimeMs;

    public int validCount;

    private double prevLat;
    private double prevLon;

    private float[] distanceResult;

    public LocationSample() {
        prevLon= 0f;
        lastLon = 0f;
        prevLat = 0f;
        lastLat = 0f;
        firstFix = true;
        distanceResult = new float[3];
    }

    private boolean isFirst;

    public double getLat()
    {
        return values[0];
    }

    public double getLon()
    {
        return values[1];
    }

    /**
     * Uses prevLat and prevLon as copied by update, so calling it again recomputes the same
     * distance.
     */
    public void updateDistance(){
        if( !isFirst ) {
            Location.distanceBetween(prevLat, prevLon, values[0], values[1], distanceResult);
            // distanceBetween writes the distance in meters into element 0.
            values[5] = distanceResult[0];
        } else {
            values[5] = 0f;
        }

    }

    public double getAccuracy() {
        return values[3];
    }

    public double getSpeed()
    {
        return values[2];
    }

    // for computing distance
    static boolean firstFix = true;
    static double lastLat = 0, lastLon = 0;

    public void update(Location location, long elapsed)
    {
        isFirst = firstFix;
        if(firstFix)
            firstFix = false;

        validCount = 20;

        values[0] = location.getLatitude();
        values[1] = location.getLongitude();
        wallTimeMs = System.currentTimeMillis();
        gpsTimeMs = location.getTime();
        values[2] = location.getSpeed(); // in m/s
        values[3] = location.getAccuracy();
        values[4] = elapsed;

        prevLat = lastLat;
        prevLon = lastLon;
        // prev must take last before the distance is computed, and last is replaced only
        // afterwards.
        updateDistance();
        lastLat = values[0];
        lastLon = values[1];



    }
}
