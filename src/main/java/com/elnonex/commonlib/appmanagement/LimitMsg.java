/*
 * Counts, per phone limitation, how often it was seen; isLimitationDetected turns true at the
 * first count.
 */
package com.elnonex.commonlib.appmanagement;

/**
 * Limitations of the phone seen while sensing, each counted.
 */
public enum LimitMsg {
	GpsIsOff, GyroMissing, SensorStopped;

	private int limitCount = 0;

	public synchronized void incLimitCount() {
		limitCount++;
	}

	public synchronized boolean isLimitationDetected() {
		return limitCount > 0;
	}
}
