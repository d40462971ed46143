/*
 * Forwards every click to Options.selectTab with the clicked view, so one listener serves all the
 * tab buttons.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

/**
 * The three tab buttons of the options screen on small screens; each shows its own panel.
 */
class TabClickListener implements View.OnClickListener {

	TabClickListener(Options options) {
		super();
		this.options = options;
	}

	final Options options;

	@Override
	public void onClick(View view) {
		options.selectTab(view);
	}
}
