/*
 * Unlike MessageRunnable, it recentres the toast with zero offsets. The activity is read when the
 * toast is shown, so the screen current at that moment hosts it.
 */
package com.aldebex.sol3dtabpro;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows a text as a toast in the middle of the current activity; duration 0 is short, 1 long.
 */
class PopupRunnable implements Runnable {
	final CharSequence message;
	final int duration;

	PopupRunnable(Common common, CharSequence message, int duration) {this.message=message;this.duration=duration;}

	@Override
	public void run() {
		Toast toast = Toast.makeText(Common.currentActivity, message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();}}
