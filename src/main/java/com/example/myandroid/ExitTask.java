package com.example.myandroid;

/**
 * Posted by exitApp when it exits for a reason, 10 seconds after the toast; ends the process as
 * exitApp's path without a reason does.
 */
final class ExitTask implements Runnable {
	final CellTracker tracker;

	ExitTask(CellTracker tracker) {
		this.tracker = tracker;
	}

	public final void run() {
		System.runFinalization();
		Runtime.getRuntime().exit(0);
	}
}
