/*
 * On any dialog button, reads the text typed into the given EditText and passes it to
 * Scores.loadScoreFromServer; the button pressed is not checked.
 */
package com.aldebex.sol3dtabpro;

import android.content.DialogInterface;
import android.widget.EditText;

class ScoresNameDialogListener implements DialogInterface.OnClickListener {

	ScoresNameDialogListener(Scores scores, EditText text) {
		super();
		this.scores = scores;
		this.text = text;
	}
	
	final Scores scores;
	final EditText text;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = text.getText().toString();
		scores.loadScoreFromServer(name);
	}

}
