// Stand-in for Google Play services (SnapshotContents): no network, sign-in is answered on this machine.
package com.google.android.gms.games.snapshot;

/**
 * The bytes of a saved game: a(bytes) writes them, d() reads them.
 */
public class SnapshotContents {
	private byte[] data = new byte[0];

	public void a(byte[] bytes) { data = bytes.clone(); }

	public byte[] d() { return data.clone(); }
}
