/*
 * Handles menu item taps after applying pending scoring. The undo and redo sub-menu items act
 * without closing the menu, and every other item hides it first. The other items open activities,
 * start undo-all or redo-all, offer a new game, show leaderboards or achievements, replay the
 * solution, or quit.
 */
package com.aldebex.sol3dtabpro;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.game.Rules;
import com.aldebex.sol3dtabpro.images.Deck;

class FrontMenuClickListener implements View.OnClickListener
{
	final Front front;

	FrontMenuClickListener(Front front) {this.front=front;}

	@Override
	public void onClick(View v)
	{
		front.applyPendingScoring();
		int id=v.getId();
		if      (id==R.id.miFrUndoSubMenu) {Deck.instance.undo(true);}
		else if (id==R.id.miFrRedoSubMenu) {Deck.instance.redo(true);}
		else
		{
			front.showMenu(false);
			if (id==R.id.miFrCurrentGame) {front.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); if (!Deck.instance.gameWon) front.subMenu.setVisibility(View.VISIBLE);}
			else if (id==R.id.miFrUndoAllSubMenu) {Deck.instance.beginUndoHold();}
			else if (id==R.id.miFrRedoAllSubMenu) {Deck.instance.beginRedoAll();}
			else if (id==R.id.miFrNewGame       ) {front.offerSolution();}
			else if (id==R.id.miFrScores        ) {Common.switchActivity(Scores.class);}
			else if (id==R.id.miFrOptions       ) {Common.switchActivity(Options.class);}
			else if (id==R.id.miFrGPlusLB) {if (front.signInHelper.isSignedIn()) front.showLeaderboard(); else {front.pendingLeaderboard=true;front.checkGplusSignIn();}}
			else if (id==R.id.miFrGPlusAch) {if (front.signInHelper.isSignedIn()) front.showAchievements(); else {front.pendingAchievements=true;front.checkGplusSignIn();}}
			else if (id==R.id.miFrSolution)
			{
				// A solution is offered only when winnable games are on and the solver can solve
				// the deal; otherwise a dialog reports that none is available.
				if (!Common.instance.winnableGames||!Rules.solver.canSolve())
				{
					Common.instance.showDialog(front.getText(R.string.front_menu_Solution).toString(),front.getText(R.string.front_menu_Solution_Not));
					return;
				}
				else
				{
					front.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					Rules.solver.solutionShown=true;
					if (Rules.solver.solutionShown)
					{
						// The solution is replayed by holding redo, with the card selection
						// cleared.
						Deck.instance.beginRedoHold();
						Deck.instance.clearSelection();
						return;
					}
				}
			}
			if (id==R.id.miFrHelp ) {Common.switchActivity(Help.class);}
			else if (id==R.id.miFrAbout) {Common.switchActivity(About.class);}
			else if (id==R.id.miFrQuit )
			{
				Front.paused=true;
				try
				{
					// finishAffinity needs API 16, so older versions finish only this activity. If
					// quitting throws, finish and then System.exit are tried.
					if (Build.VERSION.SDK_INT>=16) { front.finishAffinity(); }
					else                           { front.finish();         }
				}
				catch (Exception|Error e)
				{
					Logger.error("Front","Quit failed, try harder",e);
					try  {front.finish();System.exit(0);}
					catch (Exception|Error f) {Logger.error("Front","Quit failed again, seriously?",f);}
				}
			}
		}
	}
}
