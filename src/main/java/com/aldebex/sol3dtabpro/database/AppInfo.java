/*
 * Reads the store and ad links from Common.instance on each call. Events go through send, which
 * builds a hit map of hit type, category and action for the tracker taken from Common when an
 * instance is made. Until then, or if Common gives none, every event is dropped silently.
 */
package com.aldebex.sol3dtabpro.database;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.R;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's store links and edition, and the usage events it reports to the analytics tracker.
 * Front creates it once the views are set up; events before that are not reported.
 */
public class AppInfo {

	/**
	 * Static, so the last AppInfo built sets the tracker for all the static methods.
	 */
	private static Tracker tracker = null;

	public AppInfo() { tracker = Common.instance.getTracker(); }

	public static String getStoreUrl() { return Common.instance.getText(R.string.url_playstore).toString(); }

	public static String getStoreLink() { return getStoreUrl(); }

	public static String getProLink() { return getStoreUrl(); }

	public static String getAdUrl() { return Common.instance.lastCustomAdUrl; }

	public static boolean isOfflineBuild() { return false; }

	/** The pro editions have nothing to upgrade to. */
	public static boolean canGetPro() { return !Common.isSpecialEdition; }

	public static void onResume() { send("App", "Resume"); }

	public static void onPause() { send("App", "Pause"); }

	public static void onStop() { send("App", "Stop"); }

	public static void onFirstRun() { send("App", "FirstRun"); }

	public static void onNewGame() { send("Game", "New"); }

	public static void onGameWon() { send("Game", "Won"); }

	public static void onAdUrlOpened() { send("Ad", getAdUrl()); }

	public static void registerDeck(String name) { send("Deck", name); }

	public static void reportRestore(String id) { send("Restore", id); }

	public static void reportFault(int code) { send("Fault", String.valueOf(code)); }

	private static void send(String category, String action) {
		if (tracker == null) return;
		Map<String, String> hit = new HashMap<String, String>();
		// &t, &ec and &ea are the Google Analytics hit keys for hit type, event category and event
		// action.
		hit.put("&t", "event");
		hit.put("&ec", category);
		hit.put("&ea", action);
		tracker.send(hit);
	}
}
