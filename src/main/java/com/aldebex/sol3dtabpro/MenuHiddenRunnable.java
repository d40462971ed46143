/*
 * Checks the menu when it runs, not when it is posted, so a menu that was opened again before this
 * ran keeps the window out of fullscreen.
 */
package com.aldebex.sol3dtabpro;

import android.view.WindowManager;

/**
 * Goes back to fullscreen once the menu has stayed closed; showMenu(true) clears the flag again.
 */
class MenuHiddenRunnable implements Runnable {
	final Front front;

	MenuHiddenRunnable(Front front) {this.front=front;}

	@Override
	public void run() {
		if (!front.isMenuVisible())
			front.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}}
