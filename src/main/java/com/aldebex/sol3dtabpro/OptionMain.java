/*
 * Mirrors the front-button settings held in Common.instance. Each checkbox writes its field as
 * soon as it is ticked, while the two seek bars are copied back only in onPause. Every pause marks
 * the settings dirty, but this screen saves them itself only when the long-press flag is set. The
 * flag is cleared once the screen finishes, so a later opening from the Options screen does not
 * save on its own.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

/**
 * Settings of the front screen's buttons: which icons show, their size and transparency, the
 * score frame and the long presses of undo and redo. The front applies them when it resumes.
 */
public class OptionMain extends Activity implements View.OnClickListener {
	/**
	 * Set when a long press on the front's menu icon opened this screen; no Options screen is then
	 * behind it to save the settings.
	 */
	public static boolean openedFromFront = false;

	private SeekBar sizeBar;
	private SeekBar alphaBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optionmain);
		Common.currentActivity = this;

		// Otherwise either landscape direction may follow the sensor.
		if (Common.reverseLandscape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		Common.instance.findTextViewLarge(R.id.tvOmTitle);
		// Each box starts from the field it edits and reports its clicks to onClick.
		Common.instance.setupCheckBox(R.id.cbOmMenu, this, Common.instance.showMenuButton);
		Common.instance.setupCheckBox(R.id.cbOmSound, this, Common.instance.showSoundButton);
		Common.instance.setupCheckBox(R.id.cbOmHint, this, Common.instance.showHintButton);
		Common.instance.setupCheckBox(R.id.cbOmUndo, this, Common.instance.showUndoButton);
		Common.instance.setupCheckBox(R.id.cbOmRedo, this, Common.instance.showRedoButton);
		Common.instance.setupCheckBox(R.id.cbOmFrameScore, this, Common.instance.frameScore);
		Common.instance.setupCheckBox(R.id.cbOmNewGameLong, this, Common.instance.newGameLongClickRight);
		Common.instance.setupCheckBox(R.id.cbOmResetGameLong, this, Common.instance.resetGameLongClickLeft);

		// Both bars run 0..10; the front maps 5 to its default size and to 60% opacity.
		Common.instance.findTextViewSmall(R.id.tvOmSize);
		sizeBar = (SeekBar) findViewById(R.id.sbOmSize);
		sizeBar.setProgress(Common.instance.frontButtonsSize);
		Common.instance.findTextViewSmall(R.id.tvOmAlpha);
		alphaBar = (SeekBar) findViewById(R.id.sbOmAlpha);
		alphaBar.setProgress(Common.instance.frontAlpha);

		Common.instance.findButton(R.id.bOmClose, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.currentActivity = this;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bOmClose) {
			finish();
			return;
		}
		// Only the close button and the boxes set up in onCreate use this listener, so past the
		// close check the view is a CheckBox.
		boolean checked = ((CheckBox) view).isChecked();
		// A tick takes effect in Common at once; an id that matches no box changes nothing.
		if      (id == R.id.cbOmMenu         ) {Common.instance.showMenuButton = checked;}
		else if (id == R.id.cbOmSound        ) {Common.instance.showSoundButton = checked;}
		else if (id == R.id.cbOmHint         ) {Common.instance.showHintButton = checked;}
		else if (id == R.id.cbOmUndo         ) {Common.instance.showUndoButton = checked;}
		else if (id == R.id.cbOmRedo         ) {Common.instance.showRedoButton = checked;}
		else if (id == R.id.cbOmFrameScore   ) {Common.instance.frameScore = checked;}
		else if (id == R.id.cbOmNewGameLong  ) {Common.instance.newGameLongClickRight = checked;}
		else if (id == R.id.cbOmResetGameLong) {Common.instance.resetGameLongClickLeft = checked;}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The bars are read back only here, so every exit keeps them.
		Common.instance.frontButtonsSize = sizeBar.getProgress();
		Common.instance.frontAlpha = alphaBar.getProgress();
		// Set on every pause, whether or not anything changed.
		Common.instance.settingsDirty = true;
		// Saving on each pause, not only on finish, keeps the settings when the app is left from
		// this screen.
		if (openedFromFront) {
			Common.instance.saveSettings();
		}
		// Cleared only when finishing, so a pause for another app keeps the flag and the next
		// pause still saves.
		if (isFinishing()) {
			openedFromFront = false;
		}
	}
}
