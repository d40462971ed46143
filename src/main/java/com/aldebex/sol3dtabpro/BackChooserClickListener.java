/*
 * Handles taps in the deck-back chooser: closing it, choosing or creating a custom back, and
 * selecting a built-in back, where a second tap on the same choice closes the screen.
 */
package com.aldebex.sol3dtabpro;

import android.content.Intent;
import android.view.View;

import com.aldebex.sol3dtabpro.images.ImageCache;

class BackChooserClickListener implements View.OnClickListener {
	final DeckBackChooser chooser;

	BackChooserClickListener(DeckBackChooser parent) {chooser = parent;}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.bBcClose) {
			chooser.finish();
			return;
		}
		if (viewId == R.id.ivBcCustom) {
			// A found custom back is selected on the first tap; tapping it while already selected,
			// or when none exists, opens the cropper.
			if (ImageCache.customBackFound && chooser.selectedChoice != R.id.ivBcCustom) {
				chooser.selectChoice(R.id.ivBcCustom);
			} else {
				chooser.startActivityForResult(new Intent(chooser.getApplicationContext(), Cropper.class), DeckBackChooser.CROP_REQUEST_CODE);
			}
			return;
		}
		int temp = chooser.selectedChoice;
		chooser.selectChoice(viewId);
		// The highlight starts only on the change from no selection (0) to a selection.
		if (temp == 0 && chooser.selectedChoice != 0) {
			chooser.findViewById(chooser.selectedChoice).startAnimation(chooser.highlightAnimation);
		}
		// Tapping the already selected built-in back confirms it and closes the chooser.
		if (temp == chooser.selectedChoice && chooser.selectedChoice != R.id.ivBcCustom) {
			chooser.finish();
		}
	}
}
