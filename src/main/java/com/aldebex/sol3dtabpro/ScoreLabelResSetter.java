/*
 * Sets the front's score label, when run, to the string resource held since construction.
 */
package com.aldebex.sol3dtabpro;

class ScoreLabelResSetter implements Runnable {
	final Front front;
	final int resId;

	ScoreLabelResSetter(Front front, int resId) {this.front=front;this.resId=resId;}

	@Override
	public void run() {front.scoreLabel.setText(resId);}}
