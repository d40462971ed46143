// Stand-in for Google Play services (Games): no network, sign-in is answered on this machine.
package com.google.android.gms.games;

import com.google.android.gms.games.b.g;
import com.google.android.gms.games.b.i;

public final class Games {
	public static final i Leaderboards = new i();
	public static final g Achievements = new g();
}
