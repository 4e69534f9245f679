package obdatro;

class LowPassFilter {
    // filter coefficients
    double a0, a1, b1, b2;

    double qInverse; // = 1 / Q
    double tanValue; // = tan(pi * fc *sampleperiod)
    double norm; // = 1 / (1 + 1/Q * tan_value + tan_value * tan_value);
    double cutoffHz;  // cutoff freq in Hz

    LowPassFilter(double lowPara, float threshold) {
        qInverse = 1 / lowPara;
        cutoffHz = threshold;
    }

    /*
     * Calculate the biquad filter coefficients.
     */
    void computeCoefficients(double samplePeriod) {
        tanValue = Math.tan(Math.PI * cutoffHz * samplePeriod);
        norm = 1.0 / (tanValue * tanValue + tanValue * qInverse + 1.0);
        a0 = tanValue * tanValue * norm;
        a1 = 2 * a0;
        b1 = 2 * (tanValue * tanValue - 1.0) * norm;
        b2 = (tanValue * tanValue - tanValue * qInverse + 1.0) * norm;
    }

}
