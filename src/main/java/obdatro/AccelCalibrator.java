/*
 * Estimates accelerometer calibration coefficients from readings taken while the device is still.
 * onSample passes each sample to accumulate, which averages windows of Config.m9winLen samples. A
 * window is accepted only when the variance of its magnitude is below Config.m9var and its mean
 * orientation falls in a bin not yet used. Each accepted window becomes one row of squared and
 * linear terms of its normalized mean. When all rows are filled, a least-squares solve gives the
 * coefficients passed to SensorSample.loadCalibration, and Config.setCalibrated(true) makes later
 * onSample calls return at once.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.serviceMotion.Config;

public class AccelCalibrator {

	Matrix matrix; 
	/**
	 * One flag per three-digit orientation code, so two windows with the same rough orientation
	 * never both become rows.
	 */
	boolean[] binUsed = new boolean[1000];
	double sumX, sumY, sumZ;
	private int count;
	private final int window;
	private double sumMag, sumMagSq;
	double[][] rows;
	/**
	 * Static, and overwritten from Config.rowCnt by every constructor, so the latest instance sets
	 * it for all.
	 */
	static int rowCount = 8;
	int rowNum = 0;
	double meanX, meanY, meanZ;
	private double variance;
	private MotionDataWriter logger;
    private static AccelCalibrator instance;
	private MotionDataWriter.FlushMode logChannel;

	public AccelCalibrator (MotionDataWriter logger, MotionDataWriter.FlushMode mode) {
        rowCount = Config.rowCnt;
        window = Config.m9winLen;
        rows = new double[rowCount][6];
        // expected gravity magnitude for every row
        double[] tmpB = new double[rows.length];
        for(int i=0; i<tmpB.length; i++) {
            tmpB[i] = 9.806650161743164;
        }
        // Right-hand side b of A·x = b, with one entry per row of A.
        matrix = new Matrix(tmpB,tmpB.length);
		this.logger = logger;
		this.logChannel = mode;
        instance = this;
	}
	
	/**
	 * Restarts row filling from index 0 and clears the calibrated flag, so the next full set of
	 * rows is solved again.
	 */
	void resetBins() {
		rowNum = 0;
		int i = 0;
		while (i < binUsed.length) {
			binUsed[i++] = false;
		}
		Config.setCalibrated(false);
	}

	void resetSums() {
		sumMag = 0d;
		sumMagSq = 0d;
		sumZ = 0d;
		sumY = 0d;
		sumX = 0d;
		count = 0;
	}

	boolean accumulate(SensorSample data) {
		boolean add = false;
		sumMag += data.magnitude;
		sumMagSq += data.magnitude * data.magnitude;
		sumX += data.values[0];
		sumY += data.values[1];
		sumZ += data.values[2];
		count++;
		if (count >= window) {
			meanX = sumX / count;
			meanY = sumY / count;
			meanZ = sumZ / count;
			// Each mean is halved, truncated toward zero and subtracted from 5, giving one decimal
			// digit per axis. Example: means (0.3, -0.4, 9.8) give 0, 0 and 4, so digits 5, 5, 1
			// and bin 551.
			int binNum = (5-(int)(meanX/2))*100+(5-(int)(meanY/2))*10+(5-(int)(meanZ/2));
			double meanMag = sumMag / count;
			// Sample variance with an n-1 denominator, taken from the running sums as (Σm² −
			// n·mean²)/(n−1).
			variance = (sumMagSq - count * meanMag * meanMag) / (count - 1);
			if (variance < Config.m9var && binUsed[binNum] == false) {
				add = true;
				binUsed[binNum] = true;
			}
			if (LogMsg.Mask.Metric9Msg.log)
				Log.i("Calibration", " var = " + variance
						+ " rowNum = " + rowNum + " binNum = " + binNum
						+ " res = " + add);
			if (logger != null)
				logger.writeKey("Metric9 var rowNum binNum res", logChannel, variance,
						rowNum, binNum,
						add?1d:0d);
			// Sums are cleared after every full window, accepted or not, so windows never overlap.
			resetSums();
		}
		return add;
	}

	public void onSample(SensorSample data) {
		if (Config.calibrated) {
			return;
		} else if (data == null) {
			Log.e("AccelCalib", "end of calibration window is not supported at the moment");
			return;
		}
		
		boolean isValid = accumulate(data);
		if (!isValid) {
			// no new row for this sample
			return;
		}
		// all rows used: start from zero
		if (rowNum == rows.length) {
			resetBins();
		}
		double meanXsq = meanX * meanX;
		double meanYsq = meanY * meanY;
		double meanZsq = meanZ * meanZ;
		
		double mag = Math.sqrt(meanXsq + meanYsq + meanZsq);
		// Row layout is x²/|m|, y²/|m|, z²/|m|, x/|m|, y/|m|, z/|m|. Example: mean (0, 0, 9.8) has
		// |m| = 9.8 and gives the row (0, 0, 9.8, 0, 0, 1).
		rows[rowNum][0] = meanXsq/mag;
		rows[rowNum][1] = meanYsq/mag;
		rows[rowNum][2] = meanZsq/mag;
		rows[rowNum][3] = meanX/mag;
		rows[rowNum][4] = meanY/mag;
		rows[rowNum++][5] = meanZ/mag;
		if (rowNum < rows.length) {
			// wait until all rows are filled
			return;
		}
		Matrix A =  new Matrix(rows,rowNum, 6);
        LeastSquaresSolver lsSolver = new LeastSquaresSolver(A);
        // The solved coefficients go to SensorSample's static scale and bias fields, which the
        // lines below read back for logging.
        SensorSample.loadCalibration(lsSolver.solve(matrix));
		if (LogMsg.Mask.Metric9Msg.log)
			Log.i("Calibration", " var = " + variance 
					+ " kX = " + SensorSample.scaleX
					+ " kY = " + SensorSample.scaleY
					+ " kZ = " + SensorSample.scaleZ
					+ " bX = " + SensorSample.biasX
					+ " bY = " + SensorSample.biasY
					+ " bZ = " + SensorSample.biasZ);
		if (logger != null)
			logger.writeKey("Metric9 var kX kY kZ bX bY bZ", logChannel, variance, 
					SensorSample.scaleX, SensorSample.scaleY, SensorSample.scaleZ,
					SensorSample.biasX, SensorSample.biasY, SensorSample.biasZ);
		Config.setCalibrated(true);
	}

    public static AccelCalibrator getInstance() {
        return instance;
    }
}
