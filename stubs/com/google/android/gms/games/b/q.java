// Stand-in for Google Play services (Snapshots): no network, sign-in is answered on this machine.
package com.google.android.gms.games.b;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.y;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.g;

/**
 * Saved games of the signed-in player, kept by the client by name. Opening gives a working copy;
 * committing it saves it.
 */
public class q {
	public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";
	/** The picked snapshot's metadata in the select screen's result. */
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

	/** The screen that picks a saved game (title, allow add, allow delete, max shown). */
	public static Intent a(GoogleApiClient client, String title, boolean allowAdd, boolean allowDelete, int maxSnapshots) {
		return new Intent(ACTION_SELECT_SNAPSHOT)
				.putExtra("com.google.android.gms.games.TITLE", title)
				.putExtra("com.google.android.gms.games.ALLOW_CREATE_SNAPSHOT", allowAdd)
				.putExtra("com.google.android.gms.games.ALLOW_DELETE_SNAPSHOT", allowDelete)
				.putExtra("com.google.android.gms.games.MAX_SNAPSHOTS", maxSnapshots);
	}

	/** The snapshot picked in the select screen, or null. */
	public static SnapshotMetadata a(Bundle extras) {
		return extras == null ? null : (SnapshotMetadata) extras.getSerializable(EXTRA_SNAPSHOT_METADATA);
	}

	/** Opens the named snapshot; a missing one is created only when asked. */
	public static y a(GoogleApiClient client, String name, boolean createIfMissing) {
		Snapshot saved = client.snapshots.get(name);
		if (saved == null && !createIfMissing)
			return new y(new g(STATUS_SNAPSHOT_NOT_FOUND, null));
		return new y(new g(0, new Snapshot(name, saved)));
	}

	/** Saves the snapshot's contents and metadata. */
	public static void a(GoogleApiClient client, Snapshot snapshot) {
		// Keeps this very object rather than a copy, so later writes to it change the saved game;
		// Play services closes a snapshot once it is committed.
		client.snapshots.put(snapshot.b().g(), snapshot);
	}
}
