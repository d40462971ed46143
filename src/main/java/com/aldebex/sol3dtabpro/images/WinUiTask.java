/*
 * Inherits run unchanged; the refresh after a win is the RefreshUiTask one.
 */
package com.aldebex.sol3dtabpro.images;

/**
 * Refreshes the front after the win animation started: the won-game overlay shows.
 */
class WinUiTask extends RefreshUiTask {
	WinUiTask(Deck deck) {super(deck);}
}
