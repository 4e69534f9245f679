/*
 * Holds two Metric1 trackers, SyncedVar and StAlVar, built alike with size 20, and stops and
 * resets both at once.
 */
package obdatro;

public class VarPair {
	
	public Metric1 syncedVar;
	public Metric1 stAlVar;
	
	public VarPair(MotionDataWriter mdw, MotionDataWriter.FlushMode writeMode, float angleSmoothingFactor, TimerScheduler scheduler) {
		super();
		syncedVar = new Metric1("SyncedVar", 20, mdw, writeMode, scheduler);
		stAlVar = new Metric1("StAlVar", 20, mdw, writeMode, scheduler);
	}

	public void reset() {
		syncedVar.stopAndReset(1);
		stAlVar.stopAndReset(1);
	}
}
