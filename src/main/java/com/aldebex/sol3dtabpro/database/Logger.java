/*
 * Each level method checks the threshold before calling its Log counterpart. error skips the
 * check, so errors are always written. The parts overload joins its items with no separator and
 * logs the result at verbose level.
 */
package com.aldebex.sol3dtabpro.database;

import android.util.Log;

/**
 * Logging through android.util.Log. Messages below the level (an android.util.Log priority) are
 * dropped; release builds raise it to WARN.
 */
public class Logger {

	private static int level = Log.VERBOSE;

	public static void setLevel(int newLevel) { level = newLevel; }

	/**
	 * The default, VERBOSE, lets everything through. With the level at WARN, log, debug and info
	 * are dropped and warn is kept.
	 */
	public static void log(String tag, String msg) { if (level <= Log.VERBOSE) Log.v(tag, msg); }

	public static void log(String tag, Object[] parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) sb.append(part);
		log(tag, sb.toString());
	}

	public static void debug(String tag, String msg) { if (level <= Log.DEBUG) Log.d(tag, msg); }

	public static void info(String tag, String msg) { if (level <= Log.INFO) Log.i(tag, msg); }

	public static void warn(String tag, String msg) { if (level <= Log.WARN) Log.w(tag, msg); }

	public static void error(String tag, String msg) { Log.e(tag, msg); }

	public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }

	public static void logError(String tag, String msg, Throwable t) { error(tag, msg, t); }
}
