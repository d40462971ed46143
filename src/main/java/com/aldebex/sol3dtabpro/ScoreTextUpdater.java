/*
 * Only game mode 2 gets the dollar sign: a score of 52 reads $52 there and 52 otherwise. The box's
 * visibility is then left to the front.
 */
package com.aldebex.sol3dtabpro;

/**
 * Writes the score into the score box, as dollars in Vegas scoring, and shows or hides the box.
 */
class ScoreTextUpdater implements Runnable {
	final Front front;

	ScoreTextUpdater(Front front) {this.front=front;}

	@Override
	public void run() {
		front.scoreText.setText((Common.instance.gameMode == 2 ? "$" : "") + Common.instance.getScore());
		front.updateScoreVisibility();}}
