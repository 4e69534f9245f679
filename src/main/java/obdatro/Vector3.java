package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;

/**
 * 3D vector class that holds three double components X, Y, Z
 * 
 * 
 */
public class Vector3
{
    double compX = 0;
    double compY = 0;
    double compZ = 0;

    private double magnitudeCache = 0;
    private boolean magnitudeValid = false;
    private int updateCount;

    /**
     * Reads the magnitude through getMagnitude, so a set or add since the last read is seen.
     */
    boolean isNonZero()
    {
        return getMagnitude() != 0;
    }

    /**
     * Puts the vector into the initial state
     */
    void reset()
    {
        compX = 0;
        compY = 0;
        compZ = 0;
        updateCount = 0;
        magnitudeCache = 0;
        magnitudeValid = false;
    }

    void increment()
    {
        updateCount++;
    }

    /**
     * @return magnitude of the vector; caches (for performance) the computed value if and only if magnitudeValid == true; otherwise, recalculates
     *         the value and sets magnitudeValid to true
     */
    public double getMagnitude()
    {
        // Every mutator clears magnitudeValid. Direct writes to the package-visible components do
        // not, and leave a stale cache.
        if (!magnitudeValid)
        {
            magnitudeCache = Math.sqrt(compX * compX + compY * compY + compZ * compZ);
            magnitudeValid = true;
        }
        return magnitudeCache;
    }

    /**
     * @return angle between two vectors in degrees
     */
    public static double angleBetween(Vector3 first, Vector3 second)
    {
        // Yields NaN when either magnitude is zero. Rounding can also push the value slightly past
        // ±1, and acos then returns NaN.
        double cosAngle = (first.compX * second.compX + first.compY * second.compY
                + first.compZ * second.compZ)
                / (first.getMagnitude() * second.getMagnitude());
        // Radians to degrees; for example, cos 0 gives π/2, which is 90.
        double angle = Math.acos(cosAngle) / Math.PI * 180;

        if (LogMsg.Mask.Axes.log)
            Log.d("Axes", "cosAngle = " + cosAngle + " firstMagn = " + first.getMagnitude() + " secondMagn = " + second.getMagnitude() + " angle = " + angle);
        return angle;
    }

    /**
     * Adds minuend vector to this (example: if A = (1,2,3) and B = (2,3,4), A.add(B) results in A = (3,5,7), but B remains unchanged); sets
     * magnitudeValid to false
     */
    void add(Vector3 minuend)
    {
        compX += minuend.compX;
        compY += minuend.compY;
        compZ += minuend.compZ;
        magnitudeValid = false;
    }

    /**
     * Subtracts subtrahend vector from this (example: if A = (1,2,3) and B = (2,3,4), A.subtract(B) results in A = (-1,-1,-1), but B remains
     * unchanged); sets magnitudeValid to false
     */
    void subtract(Vector3 subtrahend)
    {
        compX -= subtrahend.compX;
        compY -= subtrahend.compY;
        compZ -= subtrahend.compZ;
        magnitudeValid = false;

    }

    /**
     * Adds 3 values to the components of the vector and sets valid magnitude to false
     */
    public void add(double addX, double addY, double addZ)
    {
        compX += addX;
        compY += addY;
        compZ += addZ;
        magnitudeValid = false;
    }

    /**
     * Copies 3 values to the components of the vector and sets valid magnitude to false
     */
    public void set(double newX, double newY, double newZ)
    {
        compX = newX;
        compY = newY;
        compZ = newZ;
        magnitudeValid = false;
    }

    /**
     * Copies three values to the vector components; copies magnitudeValid and the cached value of magnitude
     */
    public void copyFrom(Vector3 source)
    {
        compX = source.compX;
        compY = source.compY;
        compZ = source.compZ;
        // Carries over the source's cache state, including a stale or invalid one.
        magnitudeValid = source.magnitudeValid;
        magnitudeCache = source.magnitudeCache;
    }

    /**
     * @param result
     *            3-element array, will be populated with difference between this and point
     * 
     */
    public void differenceTo(double[] result)
    {
        // result is both input and output: with this (3,5,7) and result (1,2,3), it becomes
        // (2,3,4). The magnitude cache is untouched.
        result[0] = compX - result[0];
        result[1] = compY - result[1];
        result[2] = compZ - result[2];
    }

    /**
     * Divides components by a denominator
     */
    public void divideBy(int denominator)
    {
        // Divides in double, so a zero denominator yields Infinity or NaN instead of an exception.
        compX /= denominator;
        compY /= denominator;
        compZ /= denominator;
        magnitudeValid = false;
    }

}
