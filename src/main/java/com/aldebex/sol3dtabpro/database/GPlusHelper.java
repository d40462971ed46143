/*
 * setup builds the client and connects at once, unless auto sign-in is off or signInDisabled is
 * set; beginSignIn connects on demand. onConnected reports success to the callback.
 * onConnectionFailed either starts the resolution screen with RC_RESOLVE and marks the helper as
 * resolving, or records the error code in lastError and reports failure. The hosting activity must
 * pass its results to onActivityResult, which clears resolving and then reconnects or fails.
 */
package com.aldebex.sol3dtabpro.database;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Google Play games. A failure the user can resolve opens its resolution
 * screen for a result; that result comes back through onActivityResult and either connects again
 * or ends the sign-in as failed.
 */
public class GPlusHelper implements GoogleApiClient.ConnectionCallbacks {
	/** Set before setup: setup then does not sign in by itself. */
	public static boolean signInDisabled = false;
	/** Why the last sign-in failed, shown in the retry dialog. */
	public static String lastError = "";

	/**
	 * The request code that onActivityResult matches; results for any other request are ignored.
	 */
	static final int RC_RESOLVE = 9001;
	private final String tag = "GPlusHelper";
	private final Activity activity;
	private boolean autoSignIn = true;
	private boolean resolving = false;
	private SignInCallback callback;
	private GoogleApiClient apiClient;

	/** clients: the Google Play clients wanted (1 games, 8 snapshots); the client serves them all. */
	public GPlusHelper(Activity activity, int clients) {
		this.activity = activity;
	}

	public void setAutoSignIn(boolean autoSignIn) {
		this.autoSignIn = autoSignIn;
	}

	public void setup(SignInCallback callback) {
		this.callback = callback;
		apiClient = new GoogleApiClient(activity, this);
		// Both flags must allow it; otherwise sign-in waits for beginSignIn.
		if (autoSignIn && !signInDisabled)
			apiClient.connect();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public boolean isSignedIn() {
		// False before setup has created the client.
		return apiClient != null && apiClient.j();
	}

	public boolean isConnecting() {
		// Counts as connecting while a resolution screen is open, even though the client itself is
		// then not connecting.
		return resolving || (apiClient != null && apiClient.isConnecting());
	}

	public void beginSignIn() {
		Logger.log(tag, "beginSignIn");
		// Requires setup first, since apiClient is null before it.
		apiClient.connect();
	}

	public void signOut() {
		Logger.log(tag, "signOut");
		disconnect();
	}

	public void disconnect() {
		if (apiClient != null)
			apiClient.disconnect();
	}

	public void onActivityResult(int request, int response, Intent data) {
		if (request != RC_RESOLVE)
			return;
		resolving = false;
		if (response == Activity.RESULT_OK) {
			apiClient.connect();
		} else {
			lastError = "Sign-in was cancelled.";
			callback.onSignInFailed();
		}
	}

	@Override
	public void onConnected() {
		Logger.log(tag, "Signed in");
		callback.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			resolving = true;
			result.startResolutionForResult(activity, RC_RESOLVE);
			return;
		}
		lastError = "Sign-in failed (error " + result.getErrorCode() + ").";
		callback.onSignInFailed();
	}
}
