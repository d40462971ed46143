/*
 * Handles a result of type l passed to a(). A result that Common.isValidResult rejects is ignored,
 * and a current score above c() of that result raises a short popup naming the score.
 */
package com.aldebex.sol3dtabpro;

import com.google.android.gms.common.api.ad;
import com.google.android.gms.common.api.ae;
import com.google.android.gms.games.a.l;

/**
 * Gets the player's best score on the current leaderboard before the new one is posted, and says
 * so when the new one beats it.
 */
class HighScoreResultCallback implements ae {
	final Common common;

	HighScoreResultCallback(Common common) {this.common=common;}

	@Override
	public void a(ad result) {
		l best = (l) result;
		if (!common.isValidResult(best))
			return;
		if (common.getScore() > best.c())
			common.showShortPopup("New high score: " + common.getScore());
	}
}
