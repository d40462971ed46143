// Stand-in for Google Play services (Achievements): no network, sign-in is answered on this machine.
package com.google.android.gms.games.b;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ad;
import com.google.android.gms.common.api.y;

import java.util.HashSet;
import java.util.Set;

/**
 * Achievements of the signed-in player, kept by the client.
 */
public class g {
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	/** Result of load: the ids of the unlocked achievements. */
	public static class Loaded implements ad {
		public final Set<String> unlocked;

		Loaded(Set<String> unlocked) { this.unlocked = unlocked; }

		@Override
		public Status b() { return new Status(0); }
	}

	/** Unlocks the achievement. */
	public static void a(GoogleApiClient client, String id) {
		client.achievements.add(id);
	}

	/** The achievements screen. */
	public static Intent a(GoogleApiClient client) {
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}

	public Intent getAchievementsIntent(GoogleApiClient client) { return a(client); }

	public y load(GoogleApiClient client, boolean forceReload) {
		return new y(new Loaded(new HashSet<String>(client.achievements)));
	}
}
