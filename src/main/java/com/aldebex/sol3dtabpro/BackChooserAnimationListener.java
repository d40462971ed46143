/*
 * Keeps the deck-back chooser's highlight animation looping: each time it ends, the selection is
 * refreshed and the same animation restarts on the selected view.
 */
package com.aldebex.sol3dtabpro;

import android.view.animation.Animation;

class BackChooserAnimationListener implements Animation.AnimationListener {
	final DeckBackChooser chooser;
	
	BackChooserAnimationListener(DeckBackChooser parent) {chooser = parent;}

	public void onAnimationEnd(Animation animation) {
		chooser.updateSelection();
		// A choice of 0 means no selection, so the loop stops there or when the id has no view.
		if (chooser.selectedChoice != 0 && chooser.findViewById(chooser.selectedChoice) != null) {
			chooser.findViewById(chooser.selectedChoice).startAnimation(animation);
		}
	}

	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}
}
