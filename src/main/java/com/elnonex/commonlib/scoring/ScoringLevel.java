/*
 * Static acceleration thresholds and intervals for driving events, preset to defaults and public
 * so they can be replaced at run time.
 */
package com.elnonex.commonlib.scoring;

/**
 * Driving event thresholds; Config.getPrefs fills them from the preferences.
 */
public class ScoringLevel {
	public static double m14hardBrakeMin = 4.0, m14rapidChangeMin = 2.2;
	public static double m14hardCorneringMin = 2.2, m14hardCorneringInt = 0.4;
	public static double m14hardSpeedChangeMin = 1.4, m14hardSpeedChangeInt = 0.4;
	public static double m14forwardSpeedChangeMin = 0.7, m14forwardSpeedChangeInt = 0.4;
}
