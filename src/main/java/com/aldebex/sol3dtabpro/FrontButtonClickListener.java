/*
 * Handles taps on the main screen's buttons, always applying pending scoring first. New game and
 * replay act only once the game is won, and the menu icon toggles the menu. The sound icon flips
 * sound and saves settings, the hint icon shows a hint, and undo and redo step through moves.
 */
package com.aldebex.sol3dtabpro;

import android.os.SystemClock;
import android.view.View;

import com.aldebex.sol3dtabpro.images.Deck;

class FrontButtonClickListener implements View.OnClickListener
{
	final Front front;
	FrontButtonClickListener(Front front) {this.front=front;}

	@Override
	public void onClick(View v)
	{
		front.applyPendingScoring();
		int id=v.getId();
		if      (id==R.id.bFrNewGame){front.updateReplayButtons();if (Deck.instance.gameWon) front.offerSolution();}
		else if (id==R.id.bFrReplay ){front.updateReplayButtons();if (Deck.instance.gameWon) Deck.instance.redeal();}
		else if (id==R.id.ivFrMenu  ){front.quitButton.setFocusableInTouchMode(false);front.subMenu.setVisibility(View.GONE);front.showMenu(!front.isMenuVisible());}
		else if (id==R.id.ivFrSound ){Common.instance.soundEnabled=!Common.instance.soundEnabled;Common.instance.settingsDirty=true;Common.instance.saveSettings();front.updateSoundIcon();}
		else if (id==R.id.ivFrHint){Deck.instance.showHint(true);}
		else if (id==R.id.ivFrUndo)
		{
			// Undo is ignored during a deal or while actions are pending; any queued renderer taps
			// are dropped before undoing.
			if (Deck.instance.dealPhase!=0||Deck.instance.pendingActions!=0)
				return;
			front.backPressTime=SystemClock.uptimeMillis();
			if (front.renderer.pendingTaps>0)
				front.renderer.pendingTaps = 0;
			Deck.instance.undo(true);
		}
		else if (id==R.id.ivFrRedo)
		{
			if (Deck.instance.dealPhase!=0||Deck.instance.pendingActions!=0)
				{}
			else if (front.renderer.pendingTaps>0)
				front.renderer.pendingTaps = 0;
			Deck.instance.redo(true);
		}
	}
}
