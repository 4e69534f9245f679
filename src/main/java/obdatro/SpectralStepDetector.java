/*
 * Collects linear acceleration samples in a 512-entry circular buffer. Once the buffer is full, it
 * estimates the sampling interval, maps each sample to a uniform time grid and fills the grid by
 * linear interpolation. It then moves samples not consumed by the grid to the front of the buffer
 * for the next round. addSample reports whether a fresh grid exists. Only then should emitSpectrum
 * be called, which turns the grid's Z axis or magnitude into a spectrum and hands it to a
 * GridPeaks.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;

public class SpectralStepDetector {
    /**
     * The raw arrays form the circular buffer: writeIndex is the next slot to write, and once it
     * is full, writeIndex also marks the oldest sample.
     */
    double[] timestamps = new double[512];
    double[] accelX = new double[512];
    double[] accelY = new double[512];
    double[] accelZ = new double[512];
    double[] magnitudes = new double[512];
    /**
     * Uniform-grid copies, index 0 being the oldest sample; these are rewritten only when
     * resampleAndAlign succeeds.
     */
    double[] resampledX = new double[512];
    double[] resampledY = new double[512];
    double[] resampledZ = new double[512];
    double[] resampledMag = new double[512];
    double[] peakTimes = new double[64];
    double[] peakValues = new double[64];
    int[] sampleOffsets = new int[512];
    int[] peakIndexA = new int[64];
    int[] peakIndexB = new int[64];
    double[] valleyTimes = new double[64];
    double[] valleyValues = new double[64];
    int[] valleyIndexA = new int[64];
    int[] valleyIndexB = new int[64];
    double[] segmentStartTimes = new double[64];
    double[] segmentEndTimes = new double[64];
    int[] segmentStartIdx = new int[64];
    int[] segmentEndIdx = new int[64];
    double[] trendA = new double[64];
    double[] trendB = new double[64];
    int[] trendIdxA = new int[64];
    int[] trendIdxB = new int[64];
    double[] slopeA = new double[64];
    double[] slopeB = new double[64];
    int[] slopeIdxA = new int[64];
    int[] slopeIdxB = new int[64];
    double[] curvatureA = new double[64];
    double[] curvatureB = new double[64];
    int[] curveIdxA = new int[64];
    int[] curveIdxB = new int[64];
    double[] energyA = new double[64];
    double[] energyB = new double[64];
    int[] energyIdxA = new int[64];
    int[] energyIdxB = new int[64];
    /**
     * Scratch copies that let the wrapped leftover samples be compacted without overwriting
     * entries still to be read.
     */
    double[] unwrappedTimestamps = new double[512];
    double[] unwrappedX = new double[512];
    double[] unwrappedY = new double[512];
    double[] unwrappedZ = new double[512];
    double[] unwrappedMag = new double[512];
    int writeIndex = 0;
    boolean bufferFilled = false;
    private double[] filteredAccel;
    private double[] filteredMagnitudes;
    private double[] workSpectrumA, workSpectrumB, workSpectrumC, workSpectrumD;
    private double[] workBinsA, workBinsB, workBinsC, workBinsD;
    /**
     * Mean accepted interval between timestamps, also the spacing of the grid.
     */
    private double stepPeriod;
    private SpectrumAnalyzer spectrumAnalyzer;

    public SpectralStepDetector() {
        filteredAccel = new double[512];
        filteredMagnitudes = new double[512];
        workSpectrumA = new double[256];
        workSpectrumB = new double[256];
        workSpectrumC = new double[256];
        workSpectrumD = new double[256];
        workBinsA = new double[128];
        workBinsB = new double[128];
        workBinsC = new double[128];
        workBinsD = new double[128];
        spectrumAnalyzer = new SpectrumAnalyzer(512);
    }

    public void emitSpectrum(GridPeaks outputPeaks) {
        if (Config.m8UseMagn) {
            // Config.m8UseMagn selects whether the 3-axis magnitude or the Z axis is analysed. The
            // grid step is passed along with the spectrum.
            spectrumAnalyzer.computeSpectrum(this.resampledMag, this.filteredMagnitudes, 512);
            outputPeaks.findPeaks(this.filteredMagnitudes, 4, 63, this.stepPeriod);
        } else {
            spectrumAnalyzer.computeSpectrum(this.resampledZ, this.filteredAccel, 512);
            outputPeaks.findPeaks(this.filteredAccel, 4, 63, this.stepPeriod);
        }
    }

    public boolean addSample(double timestamp, double x, double y, double z) {
        this.timestamps[this.writeIndex] = timestamp;
        this.accelX[this.writeIndex] = x;
        this.accelY[this.writeIndex] = y;
        this.accelZ[this.writeIndex] = z;
        this.magnitudes[this.writeIndex++] = Math.sqrt(x * x + y * y + z * z);
        // Wrapping marks the buffer full, so a grid is first attempted on the 512th sample.
        if (this.writeIndex >= 512) {
            this.writeIndex = 0;
            this.bufferFilled = true;
        }
        // Until resampleAndAlign succeeds, bufferFilled stays true, so each further sample
        // replaces the oldest one and the whole window is retried.
        if (!resampleAndAlign()) {
            return false;
        }
        return true;
    }

    boolean resampleAndAlign() {
        if (!bufferFilled) return false;

        double timeDiffMean;
        // Newest minus oldest timestamp, spread over 511 gaps. Example: timestamps 0 to 5110 ms in
        // 10 ms steps give 10.
        if (this.writeIndex != 0) {
            timeDiffMean = this.timestamps[this.writeIndex - 1] - this.timestamps[this.writeIndex];
        } else {
            timeDiffMean = this.timestamps[511] - this.timestamps[0];
        }

        timeDiffMean = timeDiffMean / 511.0;

        double timeDiffFinal = 0.0;
        int cnt2 = 0;
        // Gaps outside these Config multiples of the mean are left out of the interval estimate.
        double timeDiffMax = Config.m8DiffMax * timeDiffMean;
        double timeDiffMin = Config.m8DiffMin * timeDiffMean;

        int i;
        // The three loops visit the 511 consecutive pairs in age order; the 511-to-0 pair is
        // consecutive only when writeIndex is above 0.
        for (i = this.writeIndex; i < 511; i++) {
            double diffTime = this.timestamps[i + 1] - this.timestamps[i];
            if (diffTime > timeDiffMin && diffTime < timeDiffMax) {
                timeDiffFinal += this.timestamps[i + 1] - this.timestamps[i];
                cnt2++;
            }
        }

        if (this.writeIndex > 0) {
            double diffTime = this.timestamps[0] - this.timestamps[511];
            if (diffTime > timeDiffMin && diffTime < timeDiffMax) {
                timeDiffFinal += this.timestamps[0] - this.timestamps[511];
                cnt2++;
            }
        }

        for (i = 0; i < this.writeIndex - 1; i++) {
            double diffTime = this.timestamps[i + 1] - this.timestamps[i];
            if (diffTime > timeDiffMin && diffTime < timeDiffMax) {
                timeDiffFinal += this.timestamps[i + 1] - this.timestamps[i];
                cnt2++;
            }
        }

        if (LogMsg.Mask.Metric8Msg.log) {
            Log.i("Metr8", " just testing cnt2 = " + cnt2 + " timeDiffMean = " + timeDiffMean + " timeDiffFinal = " + timeDiffFinal);
        }
        // At least 486 of the 511 gaps must fall in the band, or the window is not resampled.
        if (cnt2 < 486) {
            return false;
        }

        this.stepPeriod = timeDiffFinal / cnt2;
        double offsetSum = 0.0;

        // offsetSum adds each timestamp's distance from its nearest grid multiple. Example: period
        // 10 and timestamps 3, 13 and 23 each give 3, so roundTime is 3.
        for (i = this.writeIndex; i < 512; i++) {
            offsetSum += this.timestamps[i] - Math.round(this.timestamps[i] / this.stepPeriod) * this.stepPeriod;
        }

        for (i = 0; i < this.writeIndex; i++) {
            offsetSum += this.timestamps[i] - Math.round(this.timestamps[i] / this.stepPeriod) * this.stepPeriod;
        }

        double roundTime = offsetSum / 512.0;
        // Grid slot of the oldest sample, so its offset becomes 0.
        int indexOfFirstTime = (int) Math.round((this.timestamps[this.writeIndex] - roundTime) / this.stepPeriod);

        int i2;

        for (i = this.writeIndex; i < 512; i++) {
            // Example: period 10, roundTime 3 and timestamps 3, 13, 34 give offsets 0, 1, 3, so
            // slot 2 is left for interpolation.
            this.sampleOffsets[i] = (int) Math.round((this.timestamps[i] - roundTime) / this.stepPeriod) - indexOfFirstTime;
        }

        for (i = 0; i < this.writeIndex; i++) {
            this.sampleOffsets[i] = (int) Math.round((this.timestamps[i] - roundTime) / this.stepPeriod) - indexOfFirstTime;
        }

        // Grid slot 0 takes the oldest sample directly.
        this.resampledX[0] = this.accelX[this.writeIndex];
        this.resampledY[0] = this.accelY[this.writeIndex];
        this.resampledZ[0] = this.accelZ[this.writeIndex];
        this.resampledMag[0] = this.magnitudes[this.writeIndex];
        i = this.writeIndex;
        // position on the resampled grid, i is the index in the circular buffer
        int pos = this.writeIndex;

        int next;
        int targetPos;
        double sX;
        double sY;
        double sZ;
        double sMagn;
        double elapsedTime;
        // Each pair of neighbouring samples fills the slots between their offsets on the line
        // joining them. When two samples share a slot, elapsedTime is 0, the inner loop writes
        // nothing, and the later sample continues. The loop ends as soon as 511 slots have been
        // filled.
        for (i2 = 0; i2 < 511; i = next) {
            next = (i + 1) % 512;
            targetPos = this.writeIndex + this.sampleOffsets[next];
            elapsedTime = targetPos - pos;
            sX = (this.accelX[next] - this.accelX[i]) / elapsedTime;
            sY = (this.accelY[next] - this.accelY[i]) / elapsedTime;
            sZ = (this.accelZ[next] - this.accelZ[i]) / elapsedTime;
            sMagn = (this.magnitudes[next] - this.magnitudes[i]) / elapsedTime;

            while (pos < targetPos && i2 < 511) {
                i2++;
                pos++;
                elapsedTime = targetPos - pos;
                this.resampledX[i2] = this.accelX[next] - sX * elapsedTime;
                this.resampledY[i2] = this.accelY[next] - sY * elapsedTime;
                this.resampledZ[i2] = this.accelZ[next] - sZ * elapsedTime;
                this.resampledMag[i2] = this.magnitudes[next] - sMagn * elapsedTime;
            }
            pos = targetPos;
        }

        // i is the last sample consumed, so next is the first unconsumed one. When no slot was
        // skipped, all 512 samples are used, next equals writeIndex, and the buffer empties.
        next = (i + 1) % 512;
        int cBufIdx;
        if (next != this.writeIndex) {
            // The leftovers wrap past the end, so they are copied to scratch first. Example:
            // writeIndex 100 and next 300 keep 212 + 100 = 312 samples.
            if (this.writeIndex < next) {
                for (i = next; i < 512; i++) {
                    this.unwrappedTimestamps[i] = this.timestamps[i];
                    this.unwrappedX[i] = this.accelX[i];
                    this.unwrappedY[i] = this.accelY[i];
                    this.unwrappedZ[i] = this.accelZ[i];
                    this.unwrappedMag[i] = this.magnitudes[i];
                }
                for (i2 = 0; i2 < this.writeIndex; i2++) {
                    this.unwrappedTimestamps[i2] = this.timestamps[i2];
                    this.unwrappedX[i2] = this.accelX[i2];
                    this.unwrappedY[i2] = this.accelY[i2];
                    this.unwrappedZ[i2] = this.accelZ[i2];
                    this.unwrappedMag[i2] = this.magnitudes[i2];
                }
                cBufIdx = 0;
                for (i = next; i < 512; cBufIdx++) {
                    this.timestamps[cBufIdx] = this.unwrappedTimestamps[i];
                    this.accelX[cBufIdx] = this.unwrappedX[i];
                    this.accelY[cBufIdx] = this.unwrappedY[i];
                    this.accelZ[cBufIdx] = this.unwrappedZ[i];
                    this.magnitudes[cBufIdx] = this.unwrappedMag[i];
                    i++;
                }
                for (i2 = 0; i2 < this.writeIndex; cBufIdx++) {
                    this.timestamps[cBufIdx] = this.unwrappedTimestamps[i2];
                    this.accelX[cBufIdx] = this.unwrappedX[i2];
                    this.accelY[cBufIdx] = this.unwrappedY[i2];
                    this.accelZ[cBufIdx] = this.unwrappedZ[i2];
                    this.magnitudes[cBufIdx] = this.unwrappedMag[i2];
                    i2++;
                }
                this.writeIndex = this.writeIndex - next + 512;
            } else {
                cBufIdx = 0;
                // Here the leftovers sit ahead of their targets, so copying forward in place never
                // reads an overwritten entry.
                for (i = next; i < this.writeIndex; cBufIdx++) {
                    this.timestamps[cBufIdx] = this.timestamps[i];
                    this.accelX[cBufIdx] = this.accelX[i];
                    this.accelY[cBufIdx] = this.accelY[i];
                    this.accelZ[cBufIdx] = this.accelZ[i];
                    this.magnitudes[cBufIdx] = this.magnitudes[i];
                    i++;
                }
                this.writeIndex -= next;
            }
        } else {
            this.writeIndex = 0;
        }
        // The next grid needs 512 samples again, and the kept leftovers count toward it.
        this.bufferFilled = false;
        return true;
    }
}
