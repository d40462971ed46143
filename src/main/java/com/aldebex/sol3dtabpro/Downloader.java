/*
 * Sets up a Handler and a DownloadPoller in onCreate; startDownload resets the counters, puts
 * manifest.txt in slot 0 and posts the poller. fileIndex, activeTasks, fileNames, fileSizes,
 * currentName and currentSize are state shared with DownloadPoller and FileDownloadTask, which
 * reach this screen through the static activity field. fail stops the work by moving fileIndex
 * past the end and removing the queued poller. deckExists and isDeckInstalled check a deck on disk
 * without needing this screen.
 */
package com.aldebex.sol3dtabpro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldebex.sol3dtabpro.database.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Downloads the deck named DeckName: manifest.txt first, then the 55 files it lists, one at a time
 * (DownloadPoller, FileDownloadTask), into Common.getStorageDirectory()+DeckName+"/".
 */
public class Downloader extends Activity {
	/**
	 * Set on create and on resume, so code outside the activity reaches the screen currently in
	 * front.
	 */
	static Downloader activity = null;
	/**
	 * DeckDownload.startDownload writes this before the screen opens; onCreate reads it to build
	 * deckDir, baseUrl and the message.
	 */
	static String DeckName = "";

	Handler handler;
	Runnable poller;
	/**
	 * Transfers in progress; startDownload resets it to 0.
	 */
	int activeTasks = 0;
	/**
	 * The slot to work on; startDownload sets 0 and fail sets 56, past the last slot.
	 */
	int fileIndex = 0;
	String deckDir;
	/**
	 * Slot 0 holds the manifest and slots 1..55 the files it lists, hence 56 slots.
	 */
	final String[] fileNames = new String[56];
	final int[] fileSizes = new int[56];
	String currentName;
	int currentSize;
	String baseUrl;
	ScrollView scroller;
	ScrollView scrollView;
	private TextView logText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloader);
		activity = this;
		Common.currentActivity = this;
		if (Common.reverseLandscape)	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);}
		else					{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}

		handler = new Handler();
		poller = new DownloadPoller(this);
		// Ends with a slash so file names can be appended directly.
		deckDir = Common.getStorageDirectory() + DeckName + "/";
		// The deck server's address is a setting; without one the published server is used.
		baseUrl = getSharedPreferences("prefs", 0).getString("deckServerUrl", getText(R.string.url_decks).toString()) + DeckName + "/";

		View.OnClickListener listener = new DownloaderClickListener(this);
		scroller = (ScrollView) findViewById(R.id.svDlScroller);
		scrollView = (ScrollView) findViewById(R.id.svDlLog);
		logText = (TextView) findViewById(R.id.tvDlLog);
		TextView message = Common.instance.findTextViewMedium(R.id.tvDlMessage);
		message.setText(getString(R.string.dl_message, DeckName));
		message.setOnClickListener(listener);
		findViewById(R.id.ivDlSample).setOnClickListener(listener);
		Common.instance.findButton(R.id.bDlDownload, listener);
		Common.instance.findButton(R.id.bDlClose, listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity = this;
		Common.currentActivity = this;
	}

	void appendText(CharSequence text) {
		logText.append(text);
	}

	/** Logs the error and prints it. */
	void reportError(String message) {
		Logger.error("Downloader", message);
		appendText(getText(R.string.dl_failed) + " " + message + "\n");
	}

	/** Ends the download with the reason; the screen can then be closed. */
	void fail(String message) {
		// Moves the index past the last of the 56 slots before the queued poller is removed.
		fileIndex = 56;
		handler.removeCallbacks(poller);
		reportError(message);
		findViewById(R.id.bDlClose).setVisibility(View.VISIBLE);
	}

	/** Fetches the manifest first (index 0), then the files it lists. */
	void startDownload() {
		// Creates the deck folder and any missing parents; an existing folder is left as it is.
		new File(deckDir).mkdirs();
		activeTasks = 0;
		fileIndex = 0;
		fileNames[0] = "manifest.txt";
		// The manifest's own size is not listed anywhere, so 0 is stored for it.
		fileSizes[0] = 0;
		handler.post(poller);
	}

	/** A deck that ImageCache can load: its folder holds the face image. */
	public static boolean deckExists(String name) {
		// An empty name is rejected first; otherwise the check would look for face.e directly in
		// the storage directory.
		return !"".equals(name) && new File(Common.getStorageDirectory() + name + "/face.e").exists();
	}

	/**
	 * Gives the same result as isDeckInstalled.
	 */
	static boolean isInstalled(String name) {
		return isDeckInstalled(name);
	}

	/** Every file of the manifest is present with the size the manifest gives. */
	static boolean isDeckInstalled(String name) {
		File dir = new File(Common.getStorageDirectory() + name + "/");
		int count = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "manifest.txt")));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line must be name=size, e.g. "face.e=12345": exactly two parts, and the
				// file's length in bytes must equal the size; a missing file has length 0, so it
				// passes only if listed with size 0.
				String[] info = line.split("=");
				if (info.length != 2 || new File(dir, info[0]).length() != Long.parseLong(info[1])) {
					reader.close();
					return false;
				}
				count++;
			}
			reader.close();
		} catch (Exception e) {
			return false;
		}
		// Exactly 55 valid lines are needed; an extra line or a missing one fails.
		return count == 55;
	}
}
