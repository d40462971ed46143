// Stand-in for Google Play services (ConnectionResult): no network, sign-in is answered on this machine.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Outcome of a connection attempt. A failure the user can resolve carries the screen that
 * resolves it.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;
	private final Intent resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() { return errorCode; }

	public boolean hasResolution() { return resolution != null; }

	/**
	 * There is no resolution check here; Play services starts a PendingIntent, and only when there
	 * is one.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(resolution, requestCode);
	}
}
