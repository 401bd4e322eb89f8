package com.zalrerel.Elissa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms, from start() until stop(). The screens flip the
 * current-time label with it.
 */
public class BlinkTimer {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * A start while running changes nothing, so there is one tick stream however often it is
	 * called.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD_MS);
		}
	}

	/**
	 * Drops the pending tick; the task does not run again until the next start().
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
