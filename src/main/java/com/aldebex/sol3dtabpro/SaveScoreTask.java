/*
 * Builds the bytes in onPreExecute on the UI thread, after stamping Scores.stats with the score,
 * the draw mode and the game mode. The background step then opens the snapshot through q.a on the
 * front's client, writes the bytes and the metadata, and hands the snapshot back to q.a. A
 * snapshot that does not open is logged and dropped. Any other failure is logged, and the task
 * returns null either way.
 */
package com.aldebex.sol3dtabpro;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.aldebex.sol3dtabpro.database.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.b.q;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.g;

/**
 * Saves Scores.stats, with the score and the game settings that go with it, as the Google Play
 * snapshot named id; the caption, image, play time and score describe it in the select screen.
 */
class SaveScoreTask extends AsyncTask<Object, Object, Object> {
	final Common common;
	final int score;
	final String id;
	final Bitmap image;
	final String caption;
	final long time;
	byte[] data;

	SaveScoreTask(Common common, int score, String id, Bitmap image, String caption, long time) {
		super();
		this.common = common;
		this.score = score;
		this.id = id;
		this.image = image;
		this.caption = caption;
		this.time = time;
	}

	@Override
	protected void onPreExecute() {
		// Done before the background step, so the bytes reflect the settings at the time of the
		// request and not any later changes.
		Scores.stats.score = score;
		Scores.stats.draw3Cards = common.drawThreeCards;
		Scores.stats.keySetting = common.gameMode;
		data = Scores.stats.toBytes();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		try {
			GoogleApiClient client = Front.current.getGoogleApiClient();
			g opened = (g) q.a(client, id, true).b();
			if (!opened.b().d()) {
				Logger.warn("Common", "Snapshot not opened: " + opened.b().e());
				return null;
			}
			Snapshot snapshot = opened.c();
			snapshot.c().a(data);
			SnapshotMetadata metadata = snapshot.b();
			metadata.description = caption;
			metadata.coverImage = image;
			metadata.playedTime = time;
			metadata.progressValue = score;
			q.a(client, snapshot);
		} catch (Exception | Error e) {
			Logger.error("Common", "SaveScoreTask", e);
		}
		return null;
	}
}
