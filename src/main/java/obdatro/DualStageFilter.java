/*
 * Runs each sample through two biquad stages built from one LowPassFilter.
 */
package obdatro;

/**
 * Cascade of two filter stages sharing the same coefficients.
 */
class DualStageFilter {
    BiquadFilter stageA;
    BiquadFilter stageB;

    DualStageFilter(LowPassFilter p) {
        stageA = new BiquadFilter(p);
        stageB = new BiquadFilter(p);
    }

    /**
     * Primes both stages with the sample and passes it through unchanged.
     */
    double updateStates(double sample) {
        stageA.reset(sample);
        stageB.reset(sample);
        return sample;
    }

    double filter(double x) {
        return stageB.filter(stageA.filter(x));
    }
}
