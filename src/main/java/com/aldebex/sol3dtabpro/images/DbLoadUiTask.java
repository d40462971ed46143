/*
 * Adds no behaviour: it runs the RefreshUiTask refresh with the given deck.
 */
package com.aldebex.sol3dtabpro.images;

/**
 * Refreshes the front after a game was loaded from the database.
 */
class DbLoadUiTask extends RefreshUiTask {
	DbLoadUiTask(Deck deck) {super(deck);}
}
