// Stand-in for Google Play services (LoadPlayerScoreResult): no network, sign-in is answered on this machine.
package com.google.android.gms.games.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ad;

/**
 * The player's best score on a leaderboard; c() is null when none was posted.
 */
public class l implements ad {
	private final Long score;

	public l(Long score) { this.score = score; }

	@Override
	public Status b() { return new Status(0); }

	public Long c() { return score; }
}
