/*
 * Builds an explicit intent from Common.currentActivity to the given class. Any exception or error
 * from starting it is logged and swallowed, so a failed switch leaves the current screen in place.
 */
package com.aldebex.sol3dtabpro;

import android.content.Intent;

import com.aldebex.sol3dtabpro.database.Logger;

/**
 * Starts the given activity from the current one.
 */
class SwitchActivityRunnable implements Runnable {
	final Class<?> cls;

	SwitchActivityRunnable(Class<?> cls) {this.cls=cls;}

	@Override
	public void run() {
		try {
			Common.currentActivity.startActivity(new Intent(Common.currentActivity, cls));
		} catch (Exception e) { Logger.error("Common", "SwitchActivity()", e); } catch (Error ee) { Logger.error("Common", "SwitchActivity()", ee); }}}
