package obdatro;

/**
 * Tracks a run of window vectors that stay aligned or opposite to an accumulated reference. The
 * run length drives the AC_REPVECTOR events.
 */
public class RepVectorTracker {
    public double angle;
    public double minInterval = 0.1;
    private Vector3 reference;
    private double tolerance;
    private double angleLimit;
    private boolean first = true;
    private int sampleCount;
    private boolean wasOpposite;
    private int flipCount;
    private int oppositeCount;
    private float weight = 1.0f;

    public RepVectorTracker() {
        this.tolerance = 17;
        this.angleLimit = 50;
        this.reference = new Vector3();
        this.reset();
    }

    /**
     * Uses the angle between the latest sample and the reference vector
     * to determine how to update the reference vector value to prepare it for the next call.
     * <p/>
     * The angle between the current sample and the reference is given by:
     * <p/>
     * angle = arccos(dot_product(A,B)/(mag(A)*mag(B)))
     *
     * @param nextVec
     */
    void update(Vector3 nextVec) {
        // Below minInterval (0.1) the run is discarded.
        if (MotionStates.accelState.speed < this.minInterval) {
            this.reset();
            return;
        }
        // The first vector only seeds the reference, so its count stays 0. AC_REPVECTOR therefore
        // needs three further matching vectors.
        if (this.first) {
            this.first = false;
            this.reference.copyFrom(nextVec);
            return;
        }

        this.angle = Vector3.angleBetween(nextVec, this.reference);

        ++this.sampleCount;

        // Current sample is ~the same angle as stored value
        if (this.angle < this.tolerance) {
            this.reference.add(nextVec);
            if (this.wasOpposite) {
                ++this.flipCount;
            } else {
                this.wasOpposite = false;
            }
        }

        // Current sample is ~the opposite angle of the stored value
        else if (this.angle > 180 - this.tolerance && this.angle < 180 + this.tolerance) {
            this.reference.subtract(nextVec);
            if (!this.wasOpposite) {
                ++this.flipCount;
            }
            this.wasOpposite = true;
            ++oppositeCount;
        }
        // Otherwise restart accumulation
        else {
            // Angles from 17 to 163 degrees start a new run at this vector, with a count of 1.
            this.restart(nextVec);
        }
    }

    private void restart(Vector3 value) {
        this.reference.copyFrom(value);

        this.sampleCount = 1;
        this.oppositeCount = 0;
        this.flipCount = 0;
        this.wasOpposite = false;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public int getOppositeCount() {
        return this.oppositeCount;
    }

    /**
     * Resets the vector to be at the origin
     */
    public void reset() {
        this.first = true;
        this.reference.reset();
        this.sampleCount = 0;
        this.oppositeCount = 0;
        this.flipCount = 0;
        this.wasOpposite = false;
    }
}
