/*
 * run builds an AlertDialog on Common.currentActivity and shows it, with this object as the
 * listener for every button, so onClick learns which button was pressed and acts on the command.
 * Known commands change settings on common or call into Front.current, Scores and the current
 * DeckDownload. Any other command is taken as a link that only the first button opens. Setting
 * changes only raise settingsDirty and do not save.
 */
package com.aldebex.sol3dtabpro;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.aldebex.sol3dtabpro.database.AppInfo;
import com.aldebex.sol3dtabpro.database.Logger;

import java.io.File;

/**
 * Shows a dialog with up to three buttons (an empty text leaves a button out) and carries out its
 * command on the button pressed. The first button is the positive one, the third the neutral one.
 */
class DialogRunnable implements Runnable, DialogInterface.OnClickListener {
	final Common common;
	final CharSequence message;
	final String title;
	final String button1;
	final String button2;
	final String button3;
	final String command;

	DialogRunnable(Common common, CharSequence message, String title, String button1, String button2, String button3, String command) {
		this.common=common;this.message=message;this.title=title;
		this.button1=button1;this.button2=button2;this.button3=button3;this.command=command;}

	@Override
	public void run() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(Common.currentActivity);
			// The first button is always added, even when its text is empty.
			builder.setTitle(title).setMessage(message).setPositiveButton(button1, this);
			if (!"".equals(button2)) builder.setNegativeButton(button2, this);
			if (!"".equals(button3)) builder.setNeutralButton(button3, this);
			// The welcome holds the first deal back until it is closed with its button.
			if ("setFirstTimeToFalse".equals(command)) builder.setCancelable(false);
			builder.show();
		} catch (Exception e) { Logger.error("Common", "ShowDialog()", e); } catch (Error ee) { Logger.error("Common", "ShowDialog()", ee); }
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismissing a cancelable dialog without a button calls no onClick, so nothing happens
		// then.
		boolean first = which == DialogInterface.BUTTON_POSITIVE;
		boolean third = which == DialogInterface.BUTTON_NEUTRAL;
		if ("adSolutionAsk".equals(command)) {
			// Yes: the solution, as the menu item shows it; Skip: new game, not asked again; No: new game.
			if (first) { Front.current.solutionButton.performClick(); return; }
			if (!third) { common.skipWinnableQuestion = true; common.settingsDirty = true; }
			Front.current.startNewGame();
		} else if ("RateEmailDismiss".equals(command)) {
			if (first) common.browseTo(AppInfo.getStoreLink());
			if (third) common.sendEmail(common.getText(R.string.contact_email).toString(), common.getText(R.string.use_name) + " " + common.appVersion, "");
		} else if ("adResetScores".equals(command)) {
			// Any button but the first leaves the scores as they are.
			if (!first) return;
			Scores.resetStats();
			// Checked for null before the open scores screen is redrawn.
			if (Scores.activeInstance != null) Scores.activeInstance.refreshStatViews();
		} else if ("adUninstallDeck".equals(command)) {
			// The deck name comes from common.deckToUninstall, which must be set before this
			// dialog is shown.
			if (first) uninstallDeck(common.deckToUninstall);
		} else if ("adNoMoreGPlus".equals(command)) {
			// The first button tries sign-in again and keeps Google Play on; any other button
			// turns it off.
			if (first) { Front.current.checkGplusSignIn(); return; }
			common.useGooglePlus = false;
			common.settingsDirty = true;
		} else if ("setFirstTimeToFalse".equals(command)) {
			// Set on any button, since this dialog cannot be cancelled.
			common.isFirstRun = false;
		} else if (first) {
			common.browseTo(command);
		}
	}

	/**
	 * Deletes the deck's folder; a deck in use falls back to the built-in faces.
	 */
	private void uninstallDeck(String name) {
		// The same folder that Downloader fills: the storage directory plus the name.
		File dir = new File(Common.getStorageDirectory() + name + "/");
		File[] files = dir.listFiles();
		// Only files directly inside are deleted, so that the folder itself can then be removed
		// once it is empty.
		if (files != null) for (File file : files) file.delete();
		dir.delete();
		if (name.equals(common.getDownloadDeck())) {
			common.setCurrentFace(0);
			// Front is flagged to reload.
			Front.current.needsReload = true;
			common.settingsDirty = true;
		}
		// When the dialog was raised over the deck list, the list is refreshed so the new state
		// shows at once.
		if (Common.currentActivity instanceof DeckDownload) ((DeckDownload) Common.currentActivity).refreshDecks();
	}
}
