/*
 * Provides a start method whose body does nothing.
 */
package obdatro;

public class MotionLifecycle {
    public void start() {}
}
