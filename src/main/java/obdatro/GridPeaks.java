/*
 * Finds the indices of the three largest values in an inclusive index range of an array and keeps
 * them, with the grid spacing the caller passes, for later checks through isIndex0 and
 * isPeakIndex.
 */
package obdatro;

import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;

public class GridPeaks {
    public int index0;
    public int index1;
    public int index2;
    public double gridSpacing;
    public GridPeaks(){
    }

 public boolean isIndex0(int idx) {
    	if (idx == index0)
    		return true;
    	return false;
    }
    public boolean isPeakIndex(int idx) {
    	if ((idx == index0) || (idx == index1) || (idx == index2))
    		return true;
    	return false;
    }
    public int getIndex0() {
    	return index0;
    }

	public static int indexOfMin(double[] array, int startIdx, int endIdx) {
        // Scans startIdx through endIdx inclusive. endIdx must not be below startIdx, and the
        // earliest of equal values wins.
        int indexOfMin = startIdx;
        for (int i = startIdx; i != endIdx; i++) {
            if (array[i + 1] < array[indexOfMin]) {
                indexOfMin = i + 1;
            }
        }
        return indexOfMin;
    }

    public static int indexOfMax(double[] array, int startIdx, int endIdx) {
        int indexOfMax = startIdx;
        for (int i = startIdx; i != endIdx; i++) {
            if (array[i + 1] > array[indexOfMax]) {
                indexOfMax = i + 1;
            }
        }
        return indexOfMax;
    }
    public void findPeaks(double[] array, int startIdx, int endIdx, double gridSpacing)    {
    	double minValue = array[indexOfMin(array, startIdx, endIdx)];
        index0 = indexOfMax(array, startIdx, endIdx);
        // Each maximum found is overwritten in the caller's array with the range minimum, so the
        // next scan finds the next largest. Example: [3,9,1,7,5] over 0..4 gives 1, 3 and 4. In
        // the two-element range [4,8], index1 and index2 both come out 0.
        array[index0] = minValue;
        index1 = indexOfMax(array, startIdx, endIdx);
        array[index1] = minValue;
        index2 = indexOfMax(array, startIdx, endIdx);
        this.gridSpacing = gridSpacing;
            if (LogMsg.Mask.Metric8Msg.log) {
                Log.i("Metric8", " indexOf0 = " + index0 + " indexOf1 = " + index1 + " indexOf2 = " + index2
                        + " gridSpacing = " + gridSpacing);

        }
    }

}
