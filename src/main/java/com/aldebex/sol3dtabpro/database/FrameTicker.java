/*
 * Both tick and isDue reduce to hasElapsed, tick with a span it is given and isDue with the stored
 * interval. Counting starts at construction.
 */
package com.aldebex.sol3dtabpro.database;

import android.os.SystemClock;

/**
 * Paces animation steps: reports when a given number of milliseconds of uptime has passed since
 * it last fired (or was restarted), and then starts counting again.
 */
public class FrameTicker {

	private int interval;
	private long last = SystemClock.uptimeMillis();

	public FrameTicker(int interval) { this.interval = interval; }

	public void setInterval(int interval) { this.interval = interval; }

	public void restart() { last = SystemClock.uptimeMillis(); }

	public boolean hasElapsed(int millis) {
		long now = SystemClock.uptimeMillis();
		// Example: with last at 1000 and millis 16, a call at 1010 returns false and keeps last. A
		// call at 1020 returns true and moves last to 1020.
		if (now - last < millis) return false;
		last = now;
		return true;
	}

	public boolean tick(int millis) { return hasElapsed(millis); }

	public boolean isDue() { return hasElapsed(interval); }
}
