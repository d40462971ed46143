/*
 * Loops the face chooser's highlight animation: each time it ends, the faces are refreshed and the
 * animation restarts on the view of the selected face.
 */
package com.aldebex.sol3dtabpro;

import android.view.animation.Animation;

class FaceChooserAnimationListener implements Animation.AnimationListener {
	final DeckFaceChooser chooser;
	
	FaceChooserAnimationListener(DeckFaceChooser parent) {chooser = parent;}

	public void onAnimationEnd(Animation animation) {
		chooser.refreshFaces();
		chooser.findViewById(chooser.selectedFace).startAnimation(animation);
	}

	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}
}
