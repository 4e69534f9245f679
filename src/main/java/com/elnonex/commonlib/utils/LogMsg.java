/*
 * Turns per-topic log flags on and off from one long bit mask.
 */
package com.elnonex.commonlib.utils;

/**
 * Log switches. Each Mask has one bit; setMask turns a mask's log on exactly when its bit is set.
 */
public class LogMsg {

	public enum Mask {
		UnfrequentMsg, ToastMsgs, ErrorMsg, SUC, StateServer, DirSet, Metric1Msg, Metric6Msg,
		Metric8Msg, Metric9Msg, Metric10Msg, Metric11Msg, Metric14Msg, Bluetooth, LocationStates,
		LocationService, SensorStates, Storage, Wavelets, ExcelLoc, ExcelAccelLoc, Client, Axes;

		public boolean log = false;
		/**
		 * The bit is the constant's position: UnfrequentMsg is 1 and StateServer 16, so a mask of
		 * 17 turns on just these two.
		 */
		public final long msgId = 1L << ordinal();
	}

	public void setMask(long mask) {
		for (Mask m : Mask.values()) {
			// Every flag is set, cleared ones included, so a mask replaces the previous one.
			m.log = (mask & m.msgId) != 0;
		}
	}
}
