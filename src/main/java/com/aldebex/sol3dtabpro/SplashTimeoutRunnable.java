/*
 * Only calls front.removeSplashScreen when run; whether a splash is still showing is left to that
 * method.
 */
package com.aldebex.sol3dtabpro;

/**
 * Removes a splash screen that is still showing when the time runs out.
 */
class SplashTimeoutRunnable implements Runnable {
	final Front front;

	SplashTimeoutRunnable(Front front) {this.front=front;}

	@Override
	public void run() {front.removeSplashScreen();}}
