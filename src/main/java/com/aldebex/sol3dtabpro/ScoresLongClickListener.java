package com.aldebex.sol3dtabpro;

import android.view.View;

/**
 * Two-step long press: a long press on close arms the repair dialog (repairArmed).
 */
class ScoresLongClickListener implements View.OnLongClickListener {

	ScoresLongClickListener(Scores scores) {
		super();
		this.scores = scores;
	}
	
	final Scores scores;
	
	@Override
	public boolean onLongClick(View view) {
    	int id = view.getId();
    	if (id == R.id.bScResetScores) {
    		// The repair dialog opens only if close was long-pressed first. Any long press here
    		// disarms the flag.
    		if (scores.repairArmed) {
	    		scores.showRepairDialog();
    		}
    		scores.repairArmed = false;
    	}
    	else if (id == R.id.bScClose) {
    		Common.instance.showShortPopup(".");
    		scores.repairArmed = true;
    	}
		// Always consumes the long press, so no plain click follows it.
		return true;
	}

}
