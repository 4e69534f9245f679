/*
 * Applies a second-order recursive filter with coefficients from a LowPassFilter, keeping the last
 * two inputs and outputs between calls. reset fills all four history values with one value.
 */
package obdatro;

/**
 * 2nd order IIR filter
 */
class BiquadFilter {

    double input2, input1, output2, output1;
    final LowPassFilter coefficients;

    BiquadFilter(LowPassFilter coefficients) {
        this.coefficients = coefficients;
    }

    double reset(double initialConditions) {
        return this.output1 = this.output2 = this.input1 = this.input2 = initialConditions;
    }

    double filter(double input0) {
        // a0 weights both the newest and the oldest input; the b terms feed back the two previous
        // outputs.
        double result = (input0 + input2) * coefficients.a0 + coefficients.a1 * input1
                - (coefficients.b1 * output1) - (coefficients.b2 * output2);
        input2 = input1;
        output2 = output1;
        input1 = input0;
        output1 = result;
        return result;
    }
}
