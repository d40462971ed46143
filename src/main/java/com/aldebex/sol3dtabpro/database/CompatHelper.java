/*
 * Requires Front.current and its surfaceView to be set when init is called, or the call throws.
 */
package com.aldebex.sol3dtabpro.database;

import com.aldebex.sol3dtabpro.Front;

/**
 * What Front sets up on Jelly Bean and later only, before its GL view gets its renderer.
 */
public class CompatHelper {

	public static void init() {
		// The GL view keeps its context, with the textures in it, while the game is paused.
		Front.current.surfaceView.setPreserveEGLContextOnPause(true);
	}
}
