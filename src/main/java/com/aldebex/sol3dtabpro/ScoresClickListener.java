/*
 * Dispatches clicks on the scores screen by view id. Reset opens Common's reset dialog, load and
 * share call into Scores, close finishes the activity, and other ids are ignored.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

class ScoresClickListener implements View.OnClickListener {
	
	ScoresClickListener(Scores scores) {
		super();
		this.scores = scores;
	}
	
	final Scores scores;

	@Override
	public void onClick(View v) {
    	int id = v.getId();
    	if (id == R.id.bScResetScores) {
    		Common.instance.showResetScoresDialog();
    	}
    	else if (id == R.id.bScLoadScore) {
    		scores.loadCurrentScoreFromGooglePlus();
    	}
    	else if (id == R.id.ivScGPShareScore) {
    		scores.showScoreSummary();
    	}
    	else if (id == R.id.bScClose) {
    		scores.finish();
    	}
	}

}
