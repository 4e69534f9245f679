/*
 * Receives the id of the scheduler timer that has just fired.
 */
package obdatro;

/**
 * What a TimerScheduler timer calls back when it fires, on the callback handler's thread.
 */
public abstract class TimerCallback {
    public abstract void onTimer(int timerId);
}
