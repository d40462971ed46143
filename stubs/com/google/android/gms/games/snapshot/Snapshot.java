// Stand-in for Google Play services (Snapshot): no network, sign-in is answered on this machine.
package com.google.android.gms.games.snapshot;

/**
 * A saved game: metadata b() and contents c().
 */
public class Snapshot {
	private final SnapshotMetadata metadata = new SnapshotMetadata();
	private final SnapshotContents contents = new SnapshotContents();

	/** A working copy of the saved one (null for a new snapshot). */
	public Snapshot(String name, Snapshot saved) {
		metadata.uniqueName = name;
		if (saved != null) {
			metadata.description = saved.metadata.description;
			metadata.coverImage = saved.metadata.coverImage;
			metadata.playedTime = saved.metadata.playedTime;
			metadata.progressValue = saved.metadata.progressValue;
			contents.a(saved.contents.d());
		}
	}

	public SnapshotMetadata b() { return metadata; }

	public SnapshotContents c() { return contents; }
}
