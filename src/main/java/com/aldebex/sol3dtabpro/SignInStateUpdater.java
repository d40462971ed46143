/*
 * Reads the sign-in state when run and hides both items with GONE, so they take no room in the
 * menu while the player is signed out.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

/**
 * The Google Play menu items (leaderboard, achievements) show while the player is signed in.
 */
class SignInStateUpdater implements Runnable {
	final Front front;

	SignInStateUpdater(Front front) {this.front=front;}

	@Override
	public void run() {
		int visibility = front.isSignedIn() ? View.VISIBLE : View.GONE;
		front.findViewById(R.id.miFrGPlusLB).setVisibility(visibility);
		front.findViewById(R.id.miFrGPlusAch).setVisibility(visibility);
	}
}
