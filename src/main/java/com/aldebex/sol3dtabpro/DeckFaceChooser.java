/*
 * Wires the three face images, the download link and the change-back link to one
 * FaceChooserClickListener, which sends face taps to selectFace. selectedFace holds a view id, not
 * a face number, and refreshFaces derives it from Common.getCurrentFace. The pulse is started once
 * in onCreate, on the view that is marked at that time.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.ImageCache;

/**
 * Chooses the card faces: 0 HD, 1 big print, 2 original. The face in use pulses; a download deck
 * in use (face 3) makes the download link pulse.
 */
public class DeckFaceChooser extends Activity {
	private static final int[] faceIds = {R.id.ivFcFace0, R.id.ivFcFace1, R.id.ivFcFace2};

	/**
	 * The view id of the face in use, or R.id.ivFcDownload when the face number is 3 or more.
	 */
	int selectedFace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deckfacechooser);
		Common.currentActivity = this;
		if (Common.reverseLandscape)	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);}
		else					{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}

		View.OnClickListener listener = new FaceChooserClickListener(this);
		Common.instance.findButton(R.id.bFcClose, listener);
		findViewById(R.id.ivFcDownload).setOnClickListener(listener);
		findViewById(R.id.tvFcChangeBack).setOnClickListener(listener);
		findViewById(R.id.ivFcChangeBack).setOnClickListener(listener);
		((ImageView) findViewById(R.id.ivFcChangeBack)).setImageBitmap(Common.instance.getDeckBitmap());
		((ImageView) findViewById(R.id.ivFcFace0)).setImageBitmap(ImageCache.deck0Face);
		((ImageView) findViewById(R.id.ivFcFace1)).setImageBitmap(ImageCache.deck1Face);
		((ImageView) findViewById(R.id.ivFcFace2)).setImageBitmap(ImageCache.deck2Face);
		for (int id : faceIds) findViewById(id).setOnClickListener(listener);

		// Only refreshFaces sets selectedFace, so the animation start below depends on this call
		// coming first.
		refreshFaces();
		Animation highlightAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
		highlightAnimation.setAnimationListener(new FaceChooserAnimationListener(this));
		findViewById(selectedFace).startAnimation(highlightAnimation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.currentActivity = this;
	}

	/** Marks the face in use. */
	void refreshFaces() {
		int face = Common.instance.getCurrentFace();
		// Faces 0..2 map to their images; any higher number, such as 3, maps to the download link.
		selectedFace = face < 3 ? faceIds[face] : R.id.ivFcDownload;
		// The download link is not in faceIds, so with face 3 none of the three images is
		// coloured.
		for (int id : faceIds) findViewById(id).setBackgroundColor(id == selectedFace ? 0xFF33B5E5 : 0);
	}

	/** Puts the tapped face on the cards. */
	void selectFace(int viewId) {
		// Any id other than the first two images maps to face 2.
		Common.instance.setCurrentFace(viewId == R.id.ivFcFace0 ? 0 : viewId == R.id.ivFcFace1 ? 1 : 2);
		Common.instance.settingsDirty = true;
		// The decks are reloaded and the cards reset so the new faces show at once; settingsDirty
		// marks the choice as needing to be saved.
		ImageCache.loadDecks();
		Deck.instance.resetCards();
		refreshFaces();
	}
}
