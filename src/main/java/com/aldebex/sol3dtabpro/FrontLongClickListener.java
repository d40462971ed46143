/*
 * Handles long presses on the main screen. Menu and sound open their option screens, marked as
 * opened from the front. Hint toggles showing hints and clears a shown hint when turned off. Undo
 * and redo can reset or restart the game when their settings allow it, score opens the scores, and
 * About shows language and screen size only in debug builds.
 */
package com.aldebex.sol3dtabpro;

import android.view.View;

import com.aldebex.sol3dtabpro.images.Deck;

class FrontLongClickListener implements View.OnLongClickListener
{
	final Front front;
	FrontLongClickListener(Front front) {this.front=front;}

	@Override
	public boolean onLongClick(View v)
	{
		final int id=v.getId();
		if      (id==R.id.ivFrMenu ) {OptionMain .openedFromFront=true;Common.switchActivity(OptionMain .class);}
		else if (id==R.id.ivFrSound) {Common.instance.settingsDirty=true;OptionSound.openedFromFront=true;Common.switchActivity(OptionSound.class);}
		else if (id==R.id.ivFrHint ) {Common.instance.showHint=!Common.instance.showHint;Common.instance.settingsDirty=true;if (!Common.instance.showHint) Deck.instance.clearHint();}
		else if (id==R.id.ivFrUndo ) {if (Deck.instance.pendingActions>0) Deck.instance.redeal(); else if (Deck.instance.canUndo()) {if (Common.instance.resetGameLongClickLeft ) front.undoMove();} else if (Common.debugBuild) {}}
		else if (id==R.id.ivFrRedo ) {if (Common.instance.newGameLongClickRight) {if (Deck.instance.canUndo()) {if (Deck.instance.pendingActions>0) {front.startNewGame();}else front.offerSolution();}}}
		else if (id==R.id.llFrScore) {Common.switchActivity(Scores.class);}
		else if (id==R.id.miFrAbout)
		{
			if (Common.debugBuild)
			{
				Common.instance.hideGPlussed=false;
				Common.instance.showMessage(Common.getLanguage());
				Common.instance.showMessage("Width:"+Common.screenWidth+"  Height:"+Common.screenHeight);
			}
		}
		return true;
	}
}
