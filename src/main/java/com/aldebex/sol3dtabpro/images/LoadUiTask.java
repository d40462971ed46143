/*
 * Same refresh as RefreshUiTask; nothing is overridden, only the class differs.
 */
package com.aldebex.sol3dtabpro.images;

/**
 * Refreshes the front after a game was loaded from the old preferences.
 */
class LoadUiTask extends RefreshUiTask {
	LoadUiTask(Deck deck) {super(deck);}
}
