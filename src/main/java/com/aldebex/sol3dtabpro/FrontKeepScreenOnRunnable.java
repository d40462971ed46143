/*
 * Each run sets the window's keep-screen-on flag while front.loading is true and clears it
 * otherwise.
 */
package com.aldebex.sol3dtabpro;

import android.view.WindowManager;

class FrontKeepScreenOnRunnable implements Runnable{
	final Front front;

	FrontKeepScreenOnRunnable(Front front) {this.front=front;}

	@Override
	public void run() {
		if (front.loading)
			front.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			front.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}}
