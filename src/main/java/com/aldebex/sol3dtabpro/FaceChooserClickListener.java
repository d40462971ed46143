/*
 * Handles face chooser taps: closing it, finishing it to open the deck download or back chooser
 * screen, and passing the tapped face view's id to selectFace.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

class FaceChooserClickListener implements View.OnClickListener {
	final DeckFaceChooser chooser;
	
	FaceChooserClickListener(DeckFaceChooser parent) {chooser = parent;}

	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.bFcClose) {
			chooser.finish();
		}
		else if (viewId == R.id.ivFcDownload) {
			chooser.finish();
			Common.switchActivity(DeckDownload.class);
		}
		else if (viewId == R.id.tvFcChangeBack || viewId == R.id.ivFcChangeBack) {
			chooser.finish();
			Common.switchActivity(DeckBackChooser.class);
		}
		else if (viewId == R.id.ivFcFace0 || viewId == R.id.ivFcFace1 || viewId == R.id.ivFcFace2) {
			chooser.selectFace(v.getId());
		}
	}
}
