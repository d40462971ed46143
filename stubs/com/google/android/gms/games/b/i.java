// Stand-in for Google Play services (Leaderboards): no network, sign-in is answered on this machine.
package com.google.android.gms.games.b;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.y;
import com.google.android.gms.games.a.l;

/**
 * Leaderboards of the signed-in player: the client keeps the best (highest) score of each board.
 * There is one player, so time span and collection make no difference.
 */
public class i {
	public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	/** Submits a score. */
	public static void a(GoogleApiClient client, String id, long score) {
		Long best = client.scores.get(id);
		if (best == null || score > best)
			client.scores.put(id, score);
	}

	/** Loads the player's best score on the board (time span, collection). */
	public static y a(GoogleApiClient client, String id, int span, int collection) {
		return new y(new l(client.scores.get(id)));
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
		return new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, id);
	}
}
