// Stand-in for Google Play services (PendingResult): no network, sign-in is answered on this machine.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result the stand-in has already worked out. a(callback) hands it to the callback on the main
 * thread, as the service does; b() waits for it (for background tasks).
 */
public class y {
	private final ad result;

	public y(ad result) { this.result = result; }

	public void a(final ae callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() { callback.a(result); }
		});
	}

	public void setResultCallback(ae callback) { a(callback); }

	public ad b() { return result; }
}
