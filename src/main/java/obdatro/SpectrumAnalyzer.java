/*
 * Turns a block of samples into a spectrum by transforming twice: first to log power per bin, then
 * to the magnitude of that result's transform.
 */
package obdatro;

public class SpectrumAnalyzer {
    private FFT fft;

    public SpectrumAnalyzer(int size) {
        fft = new FFT(size, false);
    }

    // magnitude of the FFT of the log power spectrum
    public void computeSpectrum(double[] samples, double[] spectrum, int length) {
        int i;
        this.fft.transform(samples, length);
        // Both transforms are read from fft.realPart and fft.imagPart, so the log values are
        // written into spectrum before the second transform.
        for (i = 0; i < length; i++) {
            double realSq = this.fft.realPart[i] * this.fft.realPart[i];
            double imagSq = this.fft.imagPart[i] * this.fft.imagPart[i];
            spectrum[i] = Math.log(realSq + imagSq);
        }
        this.fft.transform(spectrum, length);
        for (i = 0; i < length; i++) {
            spectrum[i] = Math.hypot(this.fft.realPart[i], this.fft.imagPart[i]);
        }
    }
}
