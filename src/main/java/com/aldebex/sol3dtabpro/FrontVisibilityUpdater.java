/*
 * Shows the new-game and replay buttons only after a win. The win image appears only when the game
 * is won, online use is allowed and the language is English.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

import com.aldebex.sol3dtabpro.images.Deck;

class FrontVisibilityUpdater implements Runnable {
	final Front front;

	FrontVisibilityUpdater(Front front) {this.front=front;}

	@Override
	public void run() {
		front.newGameOverlayButton.setVisibility(Deck.instance.gameWon?View.VISIBLE:View.GONE);
		front.replayButton.setVisibility(Deck.instance.gameWon?View.VISIBLE:View.GONE);
		boolean _isGPlusImageVisible=
			Deck.instance.gameWon &&
			Common.isOnlineAllowed() &&
			Common.isEnglish();
		front.gplusWinImage.setVisibility(_isGPlusImageVisible?View.VISIBLE:View.GONE);}}
