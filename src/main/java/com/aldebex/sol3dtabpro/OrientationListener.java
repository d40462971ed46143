/*
 * Runs for each new sensor angle but ignores the angle itself. It works out the direction from the
 * display rotation and the current configuration, then writes the answer to the shared flag.
 */
package com.aldebex.sol3dtabpro;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Tracks whether the table is held in reverse landscape (Common.reverseLandscape), so the sub-screens
 * open the same way round.
 */
class OrientationListener extends OrientationEventListener
{
	final Front front;

	OrientationListener(Context context, Front front)
	{
		super(context);
		this.front = front;
	}

	@Override
	public void onOrientationChanged(int orientation)
	{
		if (orientation == ORIENTATION_UNKNOWN) return;
		// Reverse landscape is the display turned 270 degrees on a device that is tall by nature,
		// or 180 degrees on one that is wide by nature.
		int rotation = front.getWindowManager().getDefaultDisplay().getRotation();
		// Example: a phone, tall by nature, held at 270 is not upright while the configuration is
		// landscape. So wide is false, and 270 counts as reverse.
		boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		boolean wide = (front.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) == upright;
		Common.reverseLandscape = rotation == (wide ? Surface.ROTATION_180 : Surface.ROTATION_270);
	}
}
