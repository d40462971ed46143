/*
 * Refreshes pending buttons, scoring and views, then shares the score if signed in. Otherwise it
 * marks the share as pending and starts sign-in. Nothing happens after the refresh when no sign-in
 * helper exists.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

class FrontSignInClickListener implements View.OnClickListener {
	final Front front;

	FrontSignInClickListener(Front front) {
		this.front = front;
	}

	@Override
	public void onClick(View v) {
		front.updateReplayButtons();
		front.applyPendingScoring();
		Common.instance.refreshViewIfPending();
		if (front.signInHelper == null)
			return;

		if (front.signInHelper.isSignedIn()) {
			front.shareScoreIfPending();
		} else {
			front.pendingShare = true;
			front.checkGplusSignIn();
		}
	}
}
