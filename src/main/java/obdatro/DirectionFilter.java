/*
 * Collects samples into a bounded queue and labels each new one SIMILAR, OPPOSITE or UNDEFINED by
 * its angle to lastSample, which addSamples updates by adding each stored copy and subtracting
 * each evicted one. In classify, the first sample is kept only once distance reaches initVelocity.
 * Later samples go through compareAngle and are stored only while establishState is
 * NOT_ESTABLISHED.
 */
package obdatro;

import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.obdatro.serviceMotion.Config;

class DirectionFilter {
    public DirectionDetector.DirectionState establishState = DirectionDetector.DirectionState.NOT_ESTABLISHED;
    ArrayQueue<Vector3> samples;
    private Vector3 lastSample;
    public double lastAngle;
    public double initVelocity;
    /**
     * Field initializers run before the constructor body, so these counts are already set when the
     * constructor sizes the queue from them.
     */
    private int strictCount = Config.dsStartStrictDelta;
    private int dirCheckCount = Config.dsStartDirCheck;
    private double spacing;
    private double lastDistance;

    enum Relation {OPPOSITE, SIMILAR, UNDEFINED}

    public DirectionFilter(double spacing){
        this.samples = new ArrayQueue<>(Vector3[].class, Vector3.class, (dirCheckCount + strictCount) * 2 );
        this.initVelocity = spacing * Config.dsInitVelFactor;
        this.spacing = spacing;
        this.lastDistance = spacing;
        this.lastSample = new Vector3();
    }

    Relation classify(Vector3 sample, double distance){
        Relation angleRelation;
        this.lastAngle = 0.0;
        if (this.samples.isEmpty()){
            if (distance < this.initVelocity){
                angleRelation = Relation.UNDEFINED;
            }else {
                this.addSamples(sample, distance);
                angleRelation = Relation.SIMILAR;
            }
        }else{
            angleRelation = this.compareAngle(sample);
            if(angleRelation == Relation.SIMILAR) {
                if(this.establishState == DirectionDetector.DirectionState.NOT_ESTABLISHED){
                    this.addSamples(sample, distance);
                }
            }

        }
        return angleRelation;
    }

    Relation compareAngle(Vector3 sample){
        this.lastAngle = this.angleBetween(sample);
        Relation result;
        int deltaMax;

        // Fewer than strictCount entries selects the looser start tolerance.
        if (this.samples.currentSize < this.strictCount) {
            deltaMax = Config.dsInitAngleDelta;
        } else {
            deltaMax = Config.dsAngleDelta;
        }

        if (this.lastAngle < deltaMax){
            result = Relation.SIMILAR;
        } else if ((this.lastAngle > 180 - deltaMax) && (this.lastAngle < 180 + deltaMax)) {
            result = Relation.OPPOSITE;
        }else {
            result = Relation.UNDEFINED;
        }
        return result;
    }

    public double angleBetween(Vector3 sample) {
        double result = 0.0;
        // Until the queue holds more than strictCount entries the angle stays 0, which
        // compareAngle reports as SIMILAR whenever deltaMax is positive.
        if (this.samples.currentSize > this.strictCount) {
             result = Vector3.angleBetween(sample, this.lastSample);
        }
        return result;
    }

    public Vector3 getLastSample() {
        return lastSample;
    }

    void addSamples(Vector3 newSample, double distance){
        int currentSize;
        Vector3 oldObj;
        Vector3 newObj;

        // The sample is stored once per whole spacing of distance beyond lastDistance, and at
        // least once. Example: distance 9.5, lastDistance 2.0 and spacing 2.0 give 7, then 3
        // copies; a negative step gives -0.5, truncated to 0, so 1 copy.
        currentSize = (int)(distance - lastDistance);
        if ((int)(currentSize / this.spacing) > 0)
            currentSize = (int)(currentSize / this.spacing);
        else
            currentSize = 1;
        for (int i=0; i < currentSize; i++) {
            // A full queue evicts its oldest entry first and takes it back out of lastSample.
            if (!this.samples.isNotFull()) {
                oldObj = this.samples.dequeue();
                this.lastSample.subtract(oldObj);
            }
            newObj = this.samples.getNextObj();
            newObj.copyFrom(newSample);
            this.lastSample.add(newObj);
        }
    }

    boolean hasEnoughSamples(){
        boolean result;
        if (this.samples.currentSize > this.dirCheckCount){
            result = true;
        }else {
            result = false;
        }
        return result;
    }

    void reset(){
        this.establishState = DirectionDetector.DirectionState.NOT_ESTABLISHED;
        this.lastSample.reset();
        this.samples.makeEmpty();
    }



}
