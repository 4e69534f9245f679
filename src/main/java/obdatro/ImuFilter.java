package obdatro;

import com.elnonex.obdatro.serviceMotion.Config;

/**
 * Processes each 3D sample from the raw linear acceleration sensor
 * Performs IIR filtering on the entire 3-axis input signal
 */
class ImuFilter {

    final double SQRT_HALF = 0.7071067811865476;
    final double NANO_TO_SEC = 1.0e-09;

    LowPassFilter lowPass;
    DualStageFilter xAxisFilter;
    DualStageFilter yAxisFilter;
    DualStageFilter zAxisFilter;
    /**
     * Time of the previous sample in seconds; 0 means there has been no sample yet, so the next
     * one primes the filters.
     */
    double lastTime;

    ImuFilter() {
        lastTime = 0.0;
        lowPass = new LowPassFilter(SQRT_HALF, Config.freqCutoff);
        // utwórz i kaskadowo połącz dwa filtry jednoosiowe
        xAxisFilter = new DualStageFilter(lowPass);
        yAxisFilter = new DualStageFilter(lowPass);
        zAxisFilter = new DualStageFilter(lowPass);
    }

    public void filterSample(double[] result, double[] axes, long timestamp) {
        double xOut, yOut, zOut;
        double Ts = timestamp * NANO_TO_SEC;
        // The first sample after construction or setPeriodMs sets the filter states to its own
        // value instead of being filtered.
        if (lastTime == 0.0) {
            xOut = xAxisFilter.updateStates(axes[0]);
            yOut = yAxisFilter.updateStates(axes[1]);
            zOut = zAxisFilter.updateStates(axes[2]);
        } else {
            // Unless fixedParams is set, the coefficients are recomputed from the actual gap to
            // the previous sample.
            if (Config.fixedParams == false) {
                double deltaT = Ts - lastTime; //delta should be time between sensor updates
                lowPass.computeCoefficients(deltaT);
            }

            xOut = xAxisFilter.filter(axes[0]);
            yOut = yAxisFilter.filter(axes[1]);
            zOut = zAxisFilter.filter(axes[2]);
        }

        this.lastTime = Ts;

        result[0] = xOut;
        result[1] = yOut;
        result[2] = zOut;
    }

    /**
     * The period is in milliseconds; 20 ms becomes 0.02 s. Clearing lastTime makes the next sample
     * prime the filters again.
     */
    void setPeriodMs(float period) {
        this.lastTime = 0.0;
        lowPass.computeCoefficients(period / 1000.0F);

    }
}
