/*
 * Prints what the library sends back to the host, each line stamped with DrivePlayer's clock, and
 * answers its requests with fixed intents and a level rule; main passes the drive file to
 * DrivePlayer through the "drive" property and runs it as a JUnit test.
 */
package com.elnonex.example;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.obdatro.AppCallback;
import com.elnonex.obdatro.senseUsage.ConfigContactsActivity;
import com.elnonex.obdatro.senseUsage.SenseUsage;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The host application's part: the AppCallback it registers through AppIf.register, printing what
 * the library sends it. main plays a drive (see DrivePlayer) under Robolectric.
 */
public class ExampleHost implements AppCallback {

	public static void main(String[] args) {
		// An empty property makes DrivePlayer generate its drive.
		System.setProperty("drive", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(DrivePlayer.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// Exit code 0 only when the test passed, 1 otherwise, after every failure's trace has been
		// printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static void print(String line) {
		// Seconds with one decimal, right-aligned in eight places: a clock of 12345 ms prints "
		// 12.3 s  " before the line.
		System.out.println(String.format("%8.1f s  %s", DrivePlayer.now() / 1000.0, line));
	}

	@Override
	public AppCallback clientInit(Context c) {
		print("host: client started");
		// The same object is both the registered callback and the returned client.
		return this;
	}

	@Override
	public void sendUpdate(ClientEvent event, long msTime, double lat, double lon, double altitude, long miles) {
		// Driving events carry their level in altitude; trip updates carry speed and accuracy.
		print("host <- " + event + " time=" + msTime + " position=" + lat + "," + lon + " level/speed=" + altitude
				+ " accuracy=" + miles);
	}

	@Override
	public void sendEmptyMessage(int msWhat) {
		print("host <- message " + msWhat);
	}

	@Override
	public Intent getAboutActivityIntent(Activity activity) {
		return new Intent(activity, SenseUsage.class);
	}

	@Override
	public Intent getSenseUsageSettingsIntent(Activity activity) {
		return new Intent(activity, ConfigContactsActivity.class);
	}

	@Override
	public Intent getMainActivityIntent(Service context) {
		return new Intent(context, SenseUsage.class);
	}

	@Override
	public void close() {
		print("host: client closed");
	}

	/**
	 * The event's own level, one up for every 10 m/s of speed change, at most 10.
	 */
	@Override
	public int getLevel(boolean getBestLevel, double speed, int eventLevel) {
		// Speed is truncated to whole tens: eventLevel 3 at speed 25 gives 3 + 2 = 5, eventLevel 9
		// at speed 30 is capped from 12 to 10, and getBestLevel returns 10 regardless.
		return getBestLevel ? 10 : Math.min(10, eventLevel + (int) (speed / 10));
	}

	@Override
	public void tripScoreInit() {
		print("host: trip score ready");
	}

	@Override
	public void tripScoreReset(long ts, double distance, double score) {
		print("host: trip score reset");
	}

	@Override
	public Handler getClientHandler() {
		// A new handler on every call, each posting to the main looper that DrivePlayer advances.
		return new Handler(Looper.getMainLooper());
	}
}
