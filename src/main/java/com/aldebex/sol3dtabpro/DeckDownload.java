/*
 * Lists four downloadable decks through parallel arrays indexed 0..3. Every title, info text,
 * image and action button shares one DeckDownloadClickListener. startDownload hands the chosen
 * name to Downloader through its static DeckName field before switching activity. On every resume,
 * refreshDecks rereads from storage whether each deck is installed and asks Common which deck is
 * in use, so the labels update after a download or an uninstall.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

/**
 * The four downloadable decks, each with its state; the deck in use pulses.
 */
public class DeckDownload extends Activity {
	/**
	 * Index i of every array below belongs to names[i], so all five must keep the same length and
	 * order; the names are also the folder names under Common.getStorageDirectory() that
	 * Downloader checks.
	 */
	private static final String[] names = {"butterflies", "flowers", "precious", "space"};
	private static final int[] actionIds = {R.id.bDdButterfliesAction, R.id.bDdFlowersAction, R.id.bDdPreciousAction, R.id.bDdSpaceAction};
	private static final int[] titleIds = {R.id.tvDdButterflies, R.id.tvDdFlowers, R.id.tvDdPrecious, R.id.tvDdSpace};
	private static final int[] infoIds = {R.id.tvDdButterfliesInfo, R.id.tvDdFlowersInfo, R.id.tvDdPreciousInfo, R.id.tvDdSpaceInfo};
	private static final int[] imageIds = {R.id.ivDdButterflies, R.id.ivDdFlowers, R.id.ivDdPrecious, R.id.ivDdSpace};

	/** The image of the deck in use, or 0. */
	int selectedButton = 0;
	Animation highlightAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deckdownload);
		Common.currentActivity = this;
		if (Common.reverseLandscape)	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);}
		else					{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}

		View.OnClickListener listener = new DeckDownloadClickListener(this);
		Common.instance.findButton(R.id.bDdClose, listener);
		findViewById(R.id.tvDdFacing).setOnClickListener(listener);
		findViewById(R.id.ivDdFacing).setOnClickListener(listener);
		findViewById(R.id.tvDdBacking).setOnClickListener(listener);
		findViewById(R.id.ivDdBacking).setOnClickListener(listener);
		for (int i = 0; i < 4; i++) {
			Common.instance.findButton(actionIds[i], listener);
			Common.instance.findTextViewMedium(titleIds[i]).setOnClickListener(listener);
			Common.instance.findTextViewSmall(infoIds[i]).setOnClickListener(listener);
			findViewById(imageIds[i]).setOnClickListener(listener);
		}
		// Only loaded here; it is started through refreshDecks in onResume, which always follows
		// onCreate.
		highlightAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
		highlightAnimation.setAnimationListener(new DeckDownloadAnimationListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.currentActivity = this;
		// Runs on every return, such as from Downloader or after the uninstall dialog, so the
		// states are read again.
		refreshDecks();
	}

	/** Shows each deck's state and finds the deck in use. */
	void reloadButtons() {
		// Reset first, so that when no deck matches the result is 0.
		selectedButton = 0;
		for (int i = 0; i < 4; i++) {
			boolean installed = Downloader.isInstalled(names[i]);
			// In the info text, "in use" takes precedence over "installed"; the action button
			// depends only on installed.
			boolean inUse = names[i].equals(Common.instance.getDownloadDeck());
			((Button) findViewById(actionIds[i])).setText(installed ? R.string.dl_Uninstall : R.string.dd_download);
			((TextView) findViewById(infoIds[i])).setText(inUse ? R.string.dd_in_use : installed ? R.string.dd_installed : R.string.dd_not_installed);
			if (inUse) selectedButton = imageIds[i];
		}
	}

	/** Refreshes the states; a deck newly in use starts the pulse, which then keeps itself going. */
	void refreshDecks() {
		int previous = selectedButton;
		reloadButtons();
		// Example: on the first resume previous is 0 and flowers is in use, so ivDdFlowers starts
		// pulsing; a later resume with the same deck finds previous non-zero and leaves the
		// running pulse alone.
		if (previous == 0 && selectedButton != 0) findViewById(selectedButton).startAnimation(highlightAnimation);
	}

	void startDownload(String name) {
		// Downloader reads DeckName in its onCreate, so the name must be set before the switch.
		Downloader.DeckName = name;
		Common.switchActivity(Downloader.class);
	}
}
