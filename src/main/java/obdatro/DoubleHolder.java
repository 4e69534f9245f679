/*
 * Mutable wrapper around one double value.
 */
package obdatro;

public class DoubleHolder {
    public double value;
}
