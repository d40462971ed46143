// Stand-in for Google Play services (Status): no network, sign-in is answered on this machine.
package com.google.android.gms.common.api;

/**
 * Status of a result: d() is true on success, e() is the status code (0 on success).
 */
public class Status {
	private final int code;

	public Status(int code) { this.code = code; }

	public boolean d() { return code == 0; }

	public int e() { return code; }
}
