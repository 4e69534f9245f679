/*
 * Declares an empty class with no fields or methods.
 */
package obdatro;

public class Placeholder {
}
