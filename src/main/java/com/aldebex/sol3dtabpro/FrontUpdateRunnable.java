/*
 * Calls front.setupViews when run, so view setup can be posted for later.
 */
package com.aldebex.sol3dtabpro;

class FrontUpdateRunnable implements Runnable{
	final Front front;

	FrontUpdateRunnable(Front front) {this.front=front;}

	@Override
	public void run() {front.setupViews();}}
