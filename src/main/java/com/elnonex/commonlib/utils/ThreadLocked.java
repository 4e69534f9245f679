/*
 * Runs a looper on its own thread: startLocked starts the thread and waits on a latch until run
 * has set myLooper, so handlers can be built on it at once; stopThread quits the loop, which ends
 * run.
 */
package com.elnonex.commonlib.utils;

import android.os.Looper;
import android.os.Process;

import java.util.concurrent.CountDownLatch;

/**
 * A thread with its own looper, run at an android.os.Process priority.
 */
public class ThreadLocked extends Thread {
	private final int priority;
	private final CountDownLatch ready = new CountDownLatch(1);
	public volatile Looper myLooper;

	public ThreadLocked(int priority, String name) {
		super(name);
		this.priority = priority;
	}

	@Override
	public void run() {
		// Set inside run, so the priority applies to this thread.
		Process.setThreadPriority(priority);
		Looper.prepare();
		myLooper = Looper.myLooper();
		// Released only after myLooper is set, so startLocked sees it.
		ready.countDown();
		Looper.loop();
	}

	/**
	 * Starts the thread and returns once its looper is ready; false when interrupted first.
	 */
	public boolean startLocked() {
		start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return myLooper != null;
	}

	public void stopThread() {
		if (myLooper != null) {
			myLooper.quit();
		}
	}
}
