/*
 * Overrides nothing, so a replay start triggers the plain RefreshUiTask refresh.
 */
package com.aldebex.sol3dtabpro.images;

/**
 * Refreshes the front after a replay starts: the won-game overlay goes away.
 */
class ReplayUiTask extends RefreshUiTask {
	ReplayUiTask(Deck deck) {super(deck);}
}
