/*
 * Holds six double values in a fixed-size array.
 */
package obdatro;

public class SampleVector {
	public double [] values;
	public SampleVector() {
	  values = new double[6];
	}
}
