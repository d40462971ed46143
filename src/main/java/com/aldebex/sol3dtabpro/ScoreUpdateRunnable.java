/*
 * Does nothing while Front.current is null. The delta decides only the pulse; the text is read
 * afresh from Common.
 */
package com.aldebex.sol3dtabpro;

/**
 * Refreshes the front score text after a score change; a non-zero change also pulses the score.
 */
class ScoreUpdateRunnable implements Runnable {
	final int delta;

	ScoreUpdateRunnable(Common common, int delta) {this.delta=delta;}

	@Override
	public void run() {
		if (Front.current == null) return;
		Front.current.updateScoreText();
		if (delta != 0) Front.current.animateScores();}}
