package obdatro;

import com.elnonex.commonlib.appmanagement.ApConfig;

/**
 * Running state plus an end-of-window flag, set by onEnd or the timer and consumed once by the
 * detector's evaluation.
 */
public abstract class MotionDetector extends TimerCallback  {

    /**
     * The detector is online (isRunning)
     */
    boolean isRunning;

    /**
     * Set once detectEvent() has evaluated a completed window.
     */
    boolean isPending;

    /**
     * Initialization flag.
     */
    boolean isInitialized;


    /**
     * End of the current observation window has been reached
     */
    protected boolean flagEOW;

    MotionDetector() {
        this.clearFlags();
        this.isRunning = false;
        this.isInitialized = false;
    }

    abstract void resetState();

    /**
     * Clears any flags previously set
     */
    public void clearFlags() {
        this.isPending = false;
        this.flagEOW = false;
    }

    public boolean isRunning() {
        return this.isRunning;
    }

    /**
     * Takes the detector offline unless driving is being simulated.
     */
    public void goOffline() {
        // While driving is simulated, the detector stays running.
        if(!ApConfig.simulateDriving) {
            this.isRunning = false;
        }
    }

    /**
     * Brings the detector online and clears the window flags.
     */
    public void goOnline() {
        this.isRunning = true;
        this.clearFlags();
    }

    /**
     * Triggers the end of the current window observation
     * immediately
     */
    public void requestEnd() {
        this.flagEOW = true;
    }

    /**
     * Check if the EOW flag is set and clear it
     *
     * @return true if EOW was set, false otherwise
     */
    public boolean consumeEnd() {
        // Read-and-clear, so each window end is handled by exactly one caller.
        boolean retVal = false;

        if (this.flagEOW) {
            retVal = true;
            this.flagEOW = false;
        }
        return retVal;
    }

    /**
     * Timer callback; ends the current observation window.
     */
    @Override
    public void onTimer(int timerContext) {
        this.onEnd();
    }



    abstract  void onEnd();

}
