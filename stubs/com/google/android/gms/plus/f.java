// Stand-in for Google Play services (PlusShare.Builder): no network, sign-in is answered on this machine.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds a share intent: a(text), a(content URL), a(MIME type), then a() gives the intent.
 */
public class f {
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	private final Intent intent = new Intent(Intent.ACTION_SEND);

	public f(Activity activity) {}

	public f a(CharSequence text) {
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return this;
	}

	public f a(Uri url) {
		intent.putExtra(EXTRA_CONTENT_URL, url);
		return this;
	}

	public f a(String type) {
		intent.setType(type);
		return this;
	}

	public Intent a() { return intent; }
}
