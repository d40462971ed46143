// Stand-in for the Crashlytics crash reporter: crash() throws, as its test crash does.
package com.crashlytics.android;

public class Crashlytics {

	private static final Crashlytics instance = new Crashlytics();

	public static Crashlytics getInstance() {
		return instance;
	}

	public void crash() {
		throw new RuntimeException("Test crash");
	}
}
