package com.aldebex.sol3dtabpro.game;

import android.content.SharedPreferences;

import com.aldebex.sol3dtabpro.images.History;

// TEMPORARY compile skeleton by the lead so the tree builds; the solver helper replaces this file whole.
public class Rules {
	public static Rules instance;
	public static Rules solver;
	public boolean perfectGame=false;
	public boolean solutionShown=false;

	public Rules() { instance=this; solver=this; }

	public void destroy() { }

	public boolean canSolve() { return false; }

	public static class Solitaire {
		public static void shuffleWinnable(int[] order) { }
		public static boolean isWinnable(Deal deal) { return true; }
		public static History newHistory() { return new History(); }
		public static void restore(SharedPreferences prefs) { }
		public static void afterDatabaseLoad() { }
	}
}
