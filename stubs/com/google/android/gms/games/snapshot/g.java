// Stand-in for Google Play services (OpenSnapshotResult): no network, sign-in is answered on this machine.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ad;

/**
 * Result of opening a snapshot: its status and the snapshot (null on failure).
 */
public class g implements ad {
	private final Status status;
	private final Snapshot snapshot;

	public g(int statusCode, Snapshot snapshot) {
		this.status = new Status(statusCode);
		this.snapshot = snapshot;
	}

	@Override
	public Status b() { return status; }

	public Snapshot c() { return snapshot; }
}
