// Stand-in for the maker's licence check: it always refuses.
package com.aldebex.license;

import android.app.Activity;

public class LicenseChecker {

	public static boolean check(Activity activity, int appId, boolean retry) {
		return false;
	}
}
