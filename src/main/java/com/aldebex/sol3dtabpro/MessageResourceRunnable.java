/*
 * Reads Common.currentActivity when it runs rather than when it is built, so a toast posted across
 * a screen change appears on the newer screen.
 */
package com.aldebex.sol3dtabpro;

import android.widget.Toast;

/**
 * Shows a string resource as a toast on the current activity; duration 0 is short, 1 long.
 */
class MessageResourceRunnable implements Runnable {
	final int resId;
	final int duration;

	MessageResourceRunnable(Common common, int resId, int duration) {this.resId=resId;this.duration=duration;}

	@Override
	public void run() {Toast.makeText(Common.currentActivity, resId, duration).show();}}
