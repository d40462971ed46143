/*
 * Reposts itself every second on the main handler; once the timer is off, the next run returns
 * without reposting.
 */
package com.aldebex.sol3dtabpro;

import android.os.SystemClock;

import com.aldebex.sol3dtabpro.images.Deck;

/**
 * The shared timer tick: with the timer on, shows the running play time in the score label each
 * second. The clock stands still once the game is over (pending actions).
 */
class ScoreTimerRunnable implements Runnable {
	final Front front;

	ScoreTimerRunnable(Front front) {this.front=front;}

	@Override
	public void run() {
		if (!Common.instance.timerEnabled) return;
		long time = Common.instance.timePlayedSoFar;
		// The open stretch since front.pausedAt is added only with no pending actions. For
		// example, 60000 ms saved plus 5000 since then gives 65000 ms to format.
		if (Deck.instance.pendingActions == 0) time += SystemClock.uptimeMillis() - front.pausedAt;
		front.setScoreLabelText(Common.formatTime(time, false));
		Front.mainHandler.postDelayed(this, 1000);}}
