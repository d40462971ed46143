/*
 * Shows all eighteen backs from ImageCache.backgrounds as tappable images that share one
 * BackChooserClickListener, which calls selectChoice. The position of a view in backIds is its
 * deck number in Common, so updateSelection and selectChoice translate through that array in
 * opposite directions. The pulse animation is started here only when a back goes from none
 * selected to selected. A custom back made by Cropper comes back through onActivityResult.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.aldebex.sol3dtabpro.images.ImageCache;

/**
 * Chooses the card back: built-in backs 0 to 16, or 17, the custom back that Cropper makes. The
 * back in use pulses; a download deck's own back (18) has no view here.
 */
public class DeckBackChooser extends Activity {
	/**
	 * onActivityResult ignores results that carry any other request code; the value matches the
	 * custom back's index 17.
	 */
	static final int CROP_REQUEST_CODE = 17;
	/**
	 * Index i holds the view for deck i, so this order must match the deck numbers that
	 * Common.getCurrentDeck returns.
	 */
	private static final int[] backIds = {R.id.ivBcBack0, R.id.ivBcBack1, R.id.ivBcBack2, R.id.ivBcBack3,
		R.id.ivBcBack4, R.id.ivBcBack5, R.id.ivBcBack6, R.id.ivBcBack7, R.id.ivBcBack8, R.id.ivBcBack9,
		R.id.ivBcBack10, R.id.ivBcBack11, R.id.ivBcBack12, R.id.ivBcBack13, R.id.ivBcBack14,
		R.id.ivBcBack15, R.id.ivBcBack16, R.id.ivBcCustom};

	/** The view of the back in use, or 0. */
	int selectedChoice = 0;
	Animation highlightAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deckbackchooser);
		Common.currentActivity = this;
		if (Common.reverseLandscape)	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);}
		else					{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}

		View.OnClickListener listener = new BackChooserClickListener(this);
		Common.instance.findButton(R.id.bBcClose, listener);
		// The loop bound must stay equal to the length of backIds.
		for (int i = 0; i < 18; i++) {
			((ImageView) findViewById(backIds[i])).setImageBitmap(ImageCache.backgrounds[i]);
			findViewById(backIds[i]).setOnClickListener(listener);
		}
		highlightAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
		highlightAnimation.setAnimationListener(new BackChooserAnimationListener(this));
		updateSelection();
		if (selectedChoice != 0) findViewById(selectedChoice).startAnimation(highlightAnimation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.currentActivity = this;
	}

	/** Finds the view of the back in use and marks it. */
	void updateSelection() {
		int deck = Common.instance.getCurrentDeck();
		// A deck of 18 or above, such as a download deck's back, maps to 0, so no view is marked.
		selectedChoice = deck < 18 ? backIds[deck] : 0;
		// Clears the colour on every other view, so at most one view is marked.
		for (int id : backIds) findViewById(id).setBackgroundColor(id == selectedChoice ? 0xFF33B5E5 : 0);
	}

	/** Puts the back of the tapped view on the cards. */
	void selectChoice(int viewId) {
		for (int i = 0; i < 18; i++)
			if (backIds[i] == viewId) Common.instance.setCurrentDeck(i);
		updateSelection();
	}

	/** A custom back made by Cropper is shown and put on the cards. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CROP_REQUEST_CODE || resultCode != RESULT_OK) return;
		((ImageView) findViewById(R.id.ivBcCustom)).setImageBitmap(ImageCache.backgrounds[17]);
		int previous = selectedChoice;
		selectChoice(R.id.ivBcCustom);
		// Starts the pulse only when no back was highlighted before this pick.
		if (previous == 0) findViewById(selectedChoice).startAnimation(highlightAnimation);
	}
}
