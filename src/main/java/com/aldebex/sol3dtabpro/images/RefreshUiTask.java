/*
 * Brings the stock button, the front's score text and score visibility in line with the deck, then
 * calls refreshScores. Its subclasses override nothing, so every refresh does these same four
 * calls.
 */
package com.aldebex.sol3dtabpro.images;

import com.aldebex.sol3dtabpro.Front;

/**
 * Runs on the UI thread after the deck changed state: the stock marker, the score text and box,
 * and the won-game overlay (new game, replay, win image) follow the deck.
 */
class RefreshUiTask implements Runnable {
	final Deck deck;

	RefreshUiTask(Deck deck) {this.deck=deck;}

	@Override
	public void run() {
		deck.updateStockButton();
		Front.current.updateScoreText();
		Front.current.updateScoreVisibility();
		Front.current.refreshScores();
	}
}
