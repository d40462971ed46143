// Stand-in for Google Play services (GoogleApiAvailability): no network, sign-in is answered on this machine.
package com.google.android.gms.common;

import android.content.Context;

/**
 * The stand-in is part of the app, so Google Play services are always available.
 */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() { return instance; }

	public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
