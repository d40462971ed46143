/*
 * Holds the text as given and reads the activity only when run, so whichever screen is current at
 * that moment hosts the toast.
 */
package com.aldebex.sol3dtabpro;

import android.widget.Toast;

/**
 * Shows a text as a toast on the current activity; duration 0 is short, 1 long.
 */
class MessageRunnable implements Runnable {
	final CharSequence message;
	final int duration;

	MessageRunnable(Common common, CharSequence message, int duration) {this.message=message;this.duration=duration;}

	@Override
	public void run() {Toast.makeText(Common.currentActivity, message, duration).show();}}
