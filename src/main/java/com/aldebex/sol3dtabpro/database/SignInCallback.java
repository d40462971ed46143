/*
 * Success comes from GPlusHelper.onConnected; failure comes from a cancelled resolution or an
 * error that has no resolution.
 */
package com.aldebex.sol3dtabpro.database;

/**
 * Told by GPlusHelper how a sign-in ended.
 */
public interface SignInCallback {
	void onSignInSucceeded();
	void onSignInFailed();
}
