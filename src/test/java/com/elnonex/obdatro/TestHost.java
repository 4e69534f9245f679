/*
 * Implements the library's AppCallback for tests; register installs a new instance through AppIf.
 * Updates, empty messages, closing and trip score resets are recorded in thread-safe lists and
 * volatile fields, so the test thread can read what library threads wrote. The returned intents
 * carry fixed test actions or point at SenseUsage.
 */
package com.elnonex.obdatro;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.obdatro.senseUsage.SenseUsage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host application's part in the tests: records what the library sends it.
 */
public class TestHost implements AppCallback {
	public final List<ClientEvent> events = new CopyOnWriteArrayList<>();
	/** The altitude argument of each update, where driving events carry their level. */
	public final List<Double> levels = new CopyOnWriteArrayList<>();
	public final List<Integer> messages = new CopyOnWriteArrayList<>();
	public volatile boolean closed;
	public volatile int tripScoreResets;

	public static TestHost register() {
		TestHost host = new TestHost();
		AppIf.register(host);
		return host;
	}

	/**
	 * Returns this same host, so the library keeps calling the instance the test holds.
	 */
	@Override public AppCallback clientInit(Context c) { return this; }
	/**
	 * events and levels grow together, so entry i of levels is the altitude sent with event i.
	 */
	@Override public void sendUpdate(ClientEvent event, long msTime, double lat, double lon, double altitude, long miles) {
		events.add(event);
		levels.add(altitude);
	}
	@Override public void sendEmptyMessage(int msWhat) { messages.add(msWhat); }
	@Override public Intent getAboutActivityIntent(Activity activity) { return new Intent("host.ABOUT"); }
	@Override public Intent getSenseUsageSettingsIntent(Activity activity) { return new Intent("host.SETTINGS"); }
	@Override public Intent getMainActivityIntent(Service context) { return new Intent(context, SenseUsage.class); }
	@Override public void close() { closed = true; }
	/** A level that the tests can tell apart: 10 plus the event level. */
	@Override public int getLevel(boolean getBestLevel, double speed, int eventLevel) { return 10 + eventLevel; }
	@Override public void tripScoreInit() { }
	@Override public void tripScoreReset(long ts, double distance, double score) { tripScoreResets++; }
	/**
	 * Each call makes a new handler on the main looper, so client messages run when a test idles
	 * the main looper.
	 */
	@Override public Handler getClientHandler() { return new Handler(Looper.getMainLooper()); }
}
