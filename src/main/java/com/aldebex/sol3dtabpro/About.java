/*
 * Shows the about screen in landscape and registers itself as Common.currentActivity on create and
 * on resume, so shared code that raises dialogs targets this screen; the version label gets
 * CrashTriggerListener, and the close button is routed to onClick.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The app's name and version; a long press on the version label arms, then fires, the crash
 * reporter's test crash.
 */
public class About extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		Common.currentActivity = this;

		// The orientation follows the shared Common.reverseLandscape setting, the same way the
		// app's other screens choose it.
		if (Common.reverseLandscape) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		Common.instance.findTextViewLarge(R.id.tvAbTitle);
		TextView version = Common.instance.findTextViewMedium(R.id.tvAbVersion);
		version.setText(getText(R.string.about_Version) + " " + Common.instance.appVersion);
		version.setOnLongClickListener(new CrashTriggerListener(this, version));
		Common.instance.findButton(R.id.bAbClose, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set again on resume because another activity may have replaced the shared reference
		// while this one was covered.
		Common.currentActivity = this;
	}

	@Override
	public void onClick(View view) {
		// The close button is the only view given this listener, so any click ends the screen.
		finish();
	}
}
