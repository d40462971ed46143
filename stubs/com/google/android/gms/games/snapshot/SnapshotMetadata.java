// Stand-in for Google Play services (SnapshotMetadata): no network, sign-in is answered on this machine.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * What a saved game shows in the select screen; g() is its unique name.
 */
public class SnapshotMetadata implements Serializable {
	public String uniqueName;
	public String description;
	public transient Bitmap coverImage;
	public long playedTime;
	public long progressValue;

	public String g() { return uniqueName; }
}
