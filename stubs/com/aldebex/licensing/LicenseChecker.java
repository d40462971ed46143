// Stand-in for the maker's licence state: it always reports the app as unlicensed.
package com.aldebex.licensing;

public class LicenseChecker {

	public static boolean freshInstall = false;

	public static String getStatus() {
		return "unlicensed";
	}

	public static boolean isUnlicensed() {
		return true;
	}

	public static boolean isTampered() {
		return true;
	}
}
