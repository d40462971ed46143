/*
 * Mirrors the seven sound switches held in Common.instance. Each tick writes its field at once, so
 * the change is live before the screen closes. Every pause marks the settings dirty, and this
 * screen saves them itself only when the long-press flag is set. The flag is dropped once the
 * screen finishes.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

/**
 * Switches for the seven game sounds one by one; Common.playSound checks them on every play.
 */
public class OptionSound extends Activity implements View.OnClickListener {
	/**
	 * Set when a long press on the front's sound icon opened this screen; no Options screen is
	 * then behind it to save the settings.
	 */
	public static boolean openedFromFront = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optionsound);
		Common.currentActivity = this;

		if (Common.reverseLandscape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		Common.instance.findTextViewLarge(R.id.tvSnTitle);
		// Each box starts from the field it edits and sends its clicks to onClick.
		Common.instance.setupCheckBox(R.id.cbSnDeal, this, Common.instance.playDealSound);
		Common.instance.setupCheckBox(R.id.cbSnTurnCard, this, Common.instance.playTurnCardSound);
		Common.instance.setupCheckBox(R.id.cbSnWin, this, Common.instance.playWinSound);
		Common.instance.setupCheckBox(R.id.cbSnShuffle, this, Common.instance.playShuffleSound);
		Common.instance.setupCheckBox(R.id.cbSnBzzzt, this, Common.instance.playBzzztSound);
		Common.instance.setupCheckBox(R.id.cbSnBase, this, Common.instance.playBaseSound);
		Common.instance.setupCheckBox(R.id.cbSnFlipCard, this, Common.instance.playFlipCardSound);
		Common.instance.findButton(R.id.bSnClose, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.currentActivity = this;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bSnClose) {
			finish();
			return;
		}
		// Past the close check the view is one of the boxes registered in onCreate, so the cast
		// holds.
		boolean checked = ((CheckBox) view).isChecked();
		// An unknown id changes nothing.
		if      (id == R.id.cbSnDeal    ) {Common.instance.playDealSound = checked;}
		else if (id == R.id.cbSnTurnCard) {Common.instance.playTurnCardSound = checked;}
		else if (id == R.id.cbSnWin     ) {Common.instance.playWinSound = checked;}
		else if (id == R.id.cbSnShuffle ) {Common.instance.playShuffleSound = checked;}
		else if (id == R.id.cbSnBzzzt   ) {Common.instance.playBzzztSound = checked;}
		else if (id == R.id.cbSnBase    ) {Common.instance.playBaseSound = checked;}
		else if (id == R.id.cbSnFlipCard) {Common.instance.playFlipCardSound = checked;}
	}

	@Override
	public void onPause() {
		super.onPause();
		Common.instance.settingsDirty = true;
		// Saved on every pause, not just on finish, so leaving the app from this screen keeps the
		// switches.
		if (openedFromFront) {
			Common.instance.saveSettings();
		}
		// A pause for another app keeps the flag, so the next pause saves again.
		if (isFinishing()) {
			openedFromFront = false;
		}
	}
}
