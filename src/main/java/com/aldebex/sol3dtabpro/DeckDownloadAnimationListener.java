/*
 * Loops the download screen's highlight animation: on each end, the buttons are reloaded and the
 * animation restarts on the selected button unless the selection is 0.
 */
package com.aldebex.sol3dtabpro;

import android.view.animation.Animation;

class DeckDownloadAnimationListener implements Animation.AnimationListener {
	final DeckDownload download;
	
	DeckDownloadAnimationListener(DeckDownload parent) {download = parent;}

	public void onAnimationEnd(Animation animation) {
		download.reloadButtons();
		if (download.selectedButton != 0) {
			download.findViewById(download.selectedButton).startAnimation(animation);
		}
	}

	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}
}
