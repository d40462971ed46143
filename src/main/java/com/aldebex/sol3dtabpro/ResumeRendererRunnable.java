/*
 * Calls onResume on the front's GL view when run, the counterpart of the pause in PauseTask.
 */
package com.aldebex.sol3dtabpro;

/**
 * Resumes the GL view a moment after the screen is restored.
 */
class ResumeRendererRunnable implements Runnable {
	final Front front;

	ResumeRendererRunnable(Front front) {this.front=front;}

	@Override
	public void run() {front.surfaceView.onResume();}}
