/*
 * Holds one reusable copy of a sensor event, with a running sequence number, wall-clock time,
 * magnitude and a numeric sensor code. fill overwrites every field from the event, applying the
 * static per-axis scale and bias only to accelerometer values. loadCalibration sets those shared
 * constants for all samples.
 */
package obdatro;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class SensorSample {

    /**
     * Sensor Timestamps
     */
    public long timestamp;
    /**
     * Wall-clock milliseconds read when fill runs, unlike timestamp, which is copied from the
     * event.
     */
    public long systemTimeMs;


    /**
     * This memory is allocated once, and used to store the most
     * recent SensorEvent.values data resulting from sensor callbacks.
     */
    public float[] values;

    /**
    * Calibration constants used to modify the sensor event.values data
    */
    public static volatile double scaleX =1.0;
    public static volatile double scaleY =1.0;
    public static volatile double scaleZ =1.0;
    public static volatile double biasX = 0.0;
    public static volatile double biasY = 0.0;
    public static volatile double biasZ = 0.0;

    /**
     * Sensor Accuracy
     */
    public int accuracy;

    /**
     * Sensor Type
     */
    public int sensorType;


    /**
     * Computed from the uncalibrated event values, so it ignores scale and bias.
     */
    public double magnitude;

    public int sequence;

    public int sensorCode;

    static int counter = 0;

    public SensorSample() {
        this.values = new float[3];
    }

    public void fill(SensorEvent evt, int sensorType) {
        this.sequence = counter++;
        this.timestamp = evt.timestamp;
        this.accuracy = evt.accuracy;
        this.sensorType = sensorType;
        this.systemTimeMs =  System.currentTimeMillis();
        this.magnitude = Math.sqrt((double) evt.values[0]*evt.values[0]+(double) evt.values[1]*evt.values[1]+(double) evt.values[2]*evt.values[2]);
        // Other sensor types leave sensorCode at its previous value.
        switch(sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                this.sensorCode = 11;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                this.sensorCode = 12;
                break;
            case Sensor.TYPE_GYROSCOPE:
                this.sensorCode = 14;
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                this.sensorCode = 15;
                break;
        }

        switch(sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                // Calibrated value is raw times scale plus bias; a raw 9.5 with scale 1.0 and bias
                // 0.2 gives 9.7.
                values[0] = (float)(evt.values[0]*scaleX+biasX);
                values[1] = (float)(evt.values[1]*scaleY+biasY);
                values[2] = (float)(evt.values[2]*scaleZ+biasZ);
                break;
            default:
                values[0] = evt.values[0];
                values[1] = evt.values[1];
                values[2] = evt.values[2];
                break;
        }
    }

    /**
     * Reads column 0 of the matrix: rows 0-2 are the x, y and z scales, and rows 3-5 the x, y and
     * z biases.
     */
    public static void loadCalibration(Matrix mat) {
        scaleX = mat.getValue(0,0);
        scaleY = mat.getValue(1,0);
        scaleZ = mat.getValue(2,0);
        biasX = mat.getValue(3,0);
        biasY = mat.getValue(4,0);
        biasZ = mat.getValue(5,0);
    }
}
