// Stand-in for the maker's stats integrity library: a keyed hash over the stats (Player_time) and its check value (Undo_limit), which find stats edited outside the app.
package com.aldebex.integrity;

import android.content.Context;

public class LicenseChecker {

	/** Set on an upgrade whose stored hash was made another way: the stored hash is accepted until the stats are saved again. */
	public static boolean legacyMigration = false;
	public static boolean repairMigration = false;
	/** Set when a stored check value does not belong to its hash; only a repair clears it. */
	public static boolean compromised = false;

	private static String fault = "";
	private static int lastHash = 0;
	private static boolean lastImpossible = false;

	/**
	 * 0 when every stat is 0 (no stats yet). The score is not hashed: the app changes it
	 * (setScore) without hashing again.
	 */
	public static int hashStats(int n1Played, int n1Won, int n1Highest, int n1WinStreak, int n1LoseStreak,
			int n3Played, int n3Won, int n3Highest, int n3WinStreak, int n3LoseStreak,
			int v1Played, int v1Won, int v1MaxWin, int v1MaxLoss, int v1WinStreak, int v1LoseStreak,
			int v3Played, int v3Won, int v3MaxWin, int v3MaxLoss, int v3WinStreak, int v3LoseStreak,
			int score, Context context) {
		int[] values = { n1Played, n1Won, n1Highest, n1WinStreak, n1LoseStreak,
				n3Played, n3Won, n3Highest, n3WinStreak, n3LoseStreak,
				v1Played, v1Won, v1MaxWin, v1MaxLoss, v1WinStreak, v1LoseStreak,
				v3Played, v3Won, v3MaxWin, v3MaxLoss, v3WinStreak, v3LoseStreak };
		// What no play gives: more wins than games, a record or streak of the wrong sign, a normal score over 745
		lastImpossible = n1Won > n1Played || n3Won > n3Played || v1Won > v1Played || v3Won > v3Played
				|| n1Highest < 0 || n1Highest > 745 || n3Highest < 0 || n3Highest > 745
				|| v1MaxWin < 0 || v1MaxLoss > 0 || v3MaxWin < 0 || v3MaxLoss > 0
				|| n1WinStreak < 0 || n3WinStreak < 0 || v1WinStreak < 0 || v3WinStreak < 0
				|| n1LoseStreak > 0 || n3LoseStreak > 0 || v1LoseStreak > 0 || v3LoseStreak > 0;
		boolean empty = true;
		int hash = mix(context.getPackageName().hashCode() ^ 0x5bd1e995);
		for (int value : values) {
			empty &= value == 0;
			hash = mix(hash ^ value);
		}
		lastHash = empty ? 0 : (hash == 0 ? 1 : hash);
		return lastHash;
	}

	public static int deriveCheck(int hash) {
		return hash == 0 ? 0 : mix(hash ^ 0x2c1b3c6d);
	}

	/** True when the stats just hashed are ones no play gives. */
	public static boolean isTampered(int hash) {
		if (hash != lastHash || !lastImpossible)
			return false;
		fault = "_1";
		return true;
	}

	/** True when the stats are impossible, the stored hash does not match them, or the stored check value does not match the stored hash. */
	public static boolean hashMismatch(int storedHash, int hash, int storedCheck) {
		if (isTampered(hash))
			return true;
		if (legacyMigration || repairMigration)
			return false;
		boolean forged = storedCheck != deriveCheck(storedHash);
		if (storedHash == hash && !forged)
			return false;
		fault = storedHash != hash ? (forged ? "_22" : "_2") : "_20";
		compromised |= forged;
		return true;
	}

	/** The stats as now hashed are stored (saved or reset): faults are dealt with and migrations done. */
	public static void setSaved(boolean saved) {
		if (!saved)
			return;
		fault = "";
		legacyMigration = false;
		repairMigration = false;
	}

	/** Stats restored from the score-backup server are trusted again. */
	public static void applyRepair() {
		fault = "";
		compromised = false;
	}

	public static boolean scoreOverLimit(int limit, int score) {
		if (score <= limit)
			return false;
		fault = "_12";
		return true;
	}

	public static boolean hasFault() {
		return !"".equals(fault);
	}

	public static String faultCode() {
		return fault;
	}

	/** Edited stats are reset. */
	public static boolean shouldResetScores() {
		return "_1".equals(fault) || fault.startsWith("_2");
	}

	/** A score over its limit takes the game back. */
	public static boolean shouldRestartGame() {
		return "_12".equals(fault);
	}

	private static int mix(int h) {
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}
}
