// Stand-in for Google Play services (ResultCallback): no network, sign-in is answered on this machine.
package com.google.android.gms.common.api;

/**
 * Receives a result on the main thread.
 */
public interface ae {
	void a(ad result);
}
