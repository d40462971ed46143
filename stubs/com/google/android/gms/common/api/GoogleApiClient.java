// Stand-in for Google Play services (GoogleApiClient): no network, sign-in is answered on this machine.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.snapshot.Snapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Connection to Google Play games. It signs in with the Google account on this machine; without
 * one, the failure's resolution is the screen that adds an account. What the player holds on
 * Google Play lives here, in memory: unlocked achievements, the best score of each leaderboard and
 * the saved snapshots.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected();
		void onConnectionFailed(ConnectionResult result);
	}

	public static final String ACCOUNT_TYPE = "com.google";

	public final Set<String> achievements = new HashSet<String>();
	public final Map<String, Long> scores = new HashMap<String, Long>();
	public final Map<String, Snapshot> snapshots = new HashMap<String, Snapshot>();

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private boolean connected = false;
	private boolean connecting = false;

	public GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** The outcome reaches the callbacks on the main thread. */
	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				if (AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0) {
					connected = true;
					callbacks.onConnected();
				} else {
					Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
							.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
					callbacks.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount));
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		connecting = false;
	}

	/** Connected. */
	public boolean j() { return connected; }

	public boolean isConnecting() { return connecting; }
}
