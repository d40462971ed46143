/*
 * Shows the help layout in the same landscape direction as the table and closes on its Close
 * button. While it is open it is Common.currentActivity, so toasts and activity switches made
 * through Common land on it.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

/**
 * The game's help: how to play, the front icons, the menu and the scoring, from the layout's
 * strings.
 */
public class Help extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Common.currentActivity = this;

		if (Common.reverseLandscape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		Common.instance.findTextViewLarge(R.id.tvHeTitle);
		Common.instance.findButton(R.id.bHeClose, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set again on return, since any screen opened in the meantime took over currentActivity.
		Common.currentActivity = this;
	}

	@Override
	public void onClick(View view) {
		finish();
	}
}
