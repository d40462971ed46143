/*
 * A failed save is logged and does not stop the pause. The paused flag is set before the GL view
 * is paused, and a missing view is skipped.
 */
package com.aldebex.sol3dtabpro;

import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.images.Deck;

/**
 * Run by Front.onPause on its thread: saves the game, then stops the game loop and the GL view
 * until onResume and ResumeRendererRunnable start them again.
 */
class PauseTask implements Runnable {
	final Front front;

	PauseTask(Front front) {this.front=front;}

	@Override
	public void run() {
		try {
			Deck.instance.saveGameToDatabase();
		} catch (Exception | Error e) {
			Logger.error("Front", "onPause() save", e);
		}
		Front.paused=true;
		if (front.surfaceView!=null) front.surfaceView.onPause();
	}
}
