/*
 * Checks the winnable-deal option end to end. Front's New game item deals a game that Rules.solver
 * reports solvable, and the Solution item then plays it home frame by frame on the recording GL.
 * start() fixes Common's settings so that only the actions each test drives move cards. Tests then
 * switch draw three, gameMode 2 or winnableGames. One test builds a blocked layout by hand to
 * check that the search ends in time, and one checks that with the option off no solution is
 * offered.
 */
package com.aldebex.sol3dtabpro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.Front;
import com.aldebex.sol3dtabpro.R;
import com.aldebex.sol3dtabpro.TestSupport;
import com.aldebex.sol3dtabpro.images.Deck;
import com.aldebex.sol3dtabpro.images.TabPiece;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

/** Winnable deals from Front's New game, played to a win by the Solution menu item alone. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private Front front;
	private GL10 gl;

	@Before
	public void start() {
		front = TestSupport.startFront();
		gl = TestSupport.surface(front, null);
		Common c = Common.instance;
		c.isFirstRun = false;
		c.autoPlay = false;
		c.showHint = false;
		c.gameMode = 1;
		c.winnableGames = true;
		c.skipWinnableQuestion = true;
	}

	private int home() {
		int n = 0;
		// Types 10 and up are counted as the four foundations, so a result of 52 means every card
		// is home.
		for (int i = 0; i < 52; i++) if (Deck.instance.getCard(i).getType() >= 10) n++;
		return n;
	}

	private void newGameAndSolve() {
		front.findViewById(R.id.miFrNewGame).performClick();
		// Forty frames of 100 ms give the deal and the solver four seconds of looper time before
		// canSolve is asked.
		TestSupport.frames(front, gl, 40, 100);
		assertTrue(Rules.solver.canSolve());
		// A move of the player's own first: the solution starts by undoing it.
		Deck.instance.handleTouch(40 * Common.playAreaWidth / 480 + (Common.screenWidth - Common.playAreaWidth) / 2, 30 * Common.screenHeight / 320, false);
		TestSupport.frames(front, gl, 10, 100);
		assertTrue(Deck.instance.canUndo());
		front.findViewById(R.id.miFrSolution).performClick();
		// Each frame moves 200 ms, and the 3000-frame cap (ten minutes of looper time) makes a
		// solution that never finishes fail the assert instead of looping forever.
		for (int i = 0; i < 3000 && !Deck.instance.gameWon; i++) TestSupport.frames(front, gl, 1, 200);
		assertTrue(Deck.instance.gameWon);
		assertEquals(52, home());
		assertFalse(Rules.instance.perfectGame);
	}

	@Test
	public void solutionPlaysWinnableDealsToAWinInDrawOneAndThree() {
		Common.instance.sortBases = true;
		// The check below indexes baseOrder by type minus 10 and expects the card's group as the
		// value. An order that is not the identity makes a wrong mapping show.
		Common.instance.baseOrder = new int[] {3, 1, 0, 2};
		for (boolean three : new boolean[] {false, true}) {
			Common.instance.drawThreeCards = three;
			// Two deals per mode, so the second New game starts over a table that was just won.
			newGameAndSolve();
			newGameAndSolve();
		}
		// Each suit went to its own base.
		for (int i = 0; i < 52; i++) {
			TabPiece card = Deck.instance.getCard(i);
			assertEquals(Common.instance.baseOrder[card.getType() - 10], card.getGroup());
		}
	}

	@Test
	public void vegasDrawOneSolutionKeepsToOnePassAndOutlastsARestart() throws Exception {
		Common.instance.gameMode = 2;
		Common.instance.drawThreeCards = false;
		front.findViewById(R.id.miFrNewGame).performClick();
		TestSupport.frames(front, gl, 40, 100);
		// The activity is paused and stopped to let it save its game. The sleep gives that save
		// time to end before the new start.
		TestSupport.controller.pause().stop();
		Thread.sleep(1500);
		// Clearing the solver's private played field makes the later canSolve depend on what the
		// restarted Front reloads, not on what the solver still held.
		Field played = Rules.Solitaire.class.getDeclaredField("played");
		played.setAccessible(true);
		played.set(Rules.solver, null);
		start();
		Common.instance.gameMode = 2;
		Common.instance.drawThreeCards = false;
		assertTrue(Rules.solver.canSolve());
		front.findViewById(R.id.miFrSolution).performClick();
		// The stock starts with 24 cards and is counted as type 8. In this mode the count may only
		// stay or fall from frame to frame, so a turnover of the waste would raise it and fail.
		int stock = 24;
		for (int i = 0; i < 3000 && !Deck.instance.gameWon; i++) {
			TestSupport.frames(front, gl, 1, 200);
			int now = 0;
			for (int k = 0; k < 52; k++) if (Deck.instance.getCard(k).getType() == 8) now++;
			assertTrue(now <= stock);
			stock = now;
		}
		assertEquals(52, home());
	}

	@Test
	public void searchOfADeadlockedDealEndsWithinItsBound() throws Exception {
		// The seven of suit 0 tops pile 7 over both red eights and the six of its suit: it can never move.
		int[] slotAt = new int[52];
		// slotAt starts as the identity, so a position keeps its own card unless a swap moves it.
		for (int i = 0; i < 52; i++) slotAt[i] = i;
		int[][] swaps = {{27, 6}, {0, 33}, {7, 46}, {13, 5}};
		for (int[] swap : swaps) {
			int at = 0;
			while (slotAt[at] != swap[1]) at++;
			slotAt[at] = slotAt[swap[0]];
			slotAt[swap[0]] = swap[1];
		}
		Deck deck = Deck.instance;
		Field cardsField = Deck.class.getDeclaredField("cards");
		cardsField.setAccessible(true);
		TabPiece[] cards = (TabPiece[]) cardsField.get(deck);
		TabPiece[] bySlot = new TabPiece[52];
		// Indexing the cards by slot lets position i be given card slotAt[i].
		for (TabPiece card : cards) bySlot[card.getSlot()] = card;
		for (int i = 0; i < 52; i++) cards[i] = bySlot[slotAt[i]];
		// Rebuilds the layout from the reordered cards; isWinnable reads it through the private
		// layout field.
		deck.resetDeck(true);
		Field layout = Deck.class.getDeclaredField("layout");
		layout.setAccessible(true);
		Common.instance.drawThreeCards = false;
		// Wall-clock time: isWinnable runs on this thread, and the search must end within 3000 ms.
		long begin = System.currentTimeMillis();
		assertFalse(Rules.Solitaire.isWinnable((Deal) layout.get(deck)));
		assertTrue(System.currentTimeMillis() - begin < 3000);
		assertFalse(Rules.solver.canSolve());
	}

	@Test
	public void withWinnableGamesOffDealsVaryAndNoSolutionIsOffered() {
		Common.instance.winnableGames = false;
		Common.instance.drawThreeCards = false;
		int[] first = new int[52];
		front.findViewById(R.id.miFrNewGame).performClick();
		TestSupport.frames(front, gl, 40, 100);
		// A card's slot identifies it, so matching slots at all 52 positions would mean the same
		// deal.
		for (int i = 0; i < 52; i++) first[i] = Deck.instance.getCard(i).getSlot();
		front.findViewById(R.id.miFrNewGame).performClick();
		TestSupport.frames(front, gl, 40, 100);
		boolean same = true;
		// &= keeps same true only if every one of the 52 positions matches.
		for (int i = 0; i < 52; i++) same &= first[i] == Deck.instance.getCard(i).getSlot();
		assertFalse(same);
		assertFalse(Rules.solver.canSolve());
		front.findViewById(R.id.miFrSolution).performClick();
		// Drains what the click posted, so the latest dialog is the one it opened.
		TestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(front.getText(R.string.front_menu_Solution_Not).toString(), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
	}
}
