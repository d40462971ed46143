/*
 * A long press shows the label's text; the first press sets the label to "T", and any later press
 * while it reads "T" forces a Crashlytics crash.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

class CrashTriggerListener implements View.OnLongClickListener {
	final About about;
	final TextView label;

	CrashTriggerListener(About about, TextView label) {
		this.about = about;
		this.label = label;
	}

	@Override
	public boolean onLongClick(View v) {
		Common.instance.showMessage(label.getText());
		if ("T".equals(label.getText()))
			Crashlytics.getInstance().crash();
		label.setText("T");
		return true;
	}
}
