// Stand-in for Google Play services (Result): no network, sign-in is answered on this machine.
package com.google.android.gms.common.api;

/**
 * A result of a Google Play call; b() is its status.
 */
public interface ad {
	Status b();
}
