/*
 * Dialog button listener for the scores screen; its onClick does nothing, whichever button is
 * pressed.
 */
package com.aldebex.sol3dtabpro;

import android.content.DialogInterface;

class ScoresDialogListener implements DialogInterface.OnClickListener {

	ScoresDialogListener(Scores scores) {
		super();
		this.scores = scores;
	}
	
	final Scores scores;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
