/*
 * Sets the front's score label, when run, to the text given at construction.
 */
package com.aldebex.sol3dtabpro;

class ScoreLabelTextSetter implements Runnable {
	final Front front;
	final String text;

	ScoreLabelTextSetter(Front front, String text) {this.front=front;this.text=text;}

	@Override
	public void run() {front.scoreLabel.setText(text);}}
