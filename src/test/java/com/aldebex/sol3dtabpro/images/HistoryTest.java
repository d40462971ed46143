/*
 * Drives History through recorded moves and reads the shared score on Common.instance after each
 * one. It checks the points a move earns or costs, that undo and redo put the score back, how
 * Vegas mode limits turning the waste over, and when a win counts as perfect. Each test sets
 * gameMode, drawThreeCards and the score before recording, because History scores from them.
 * record passes in the score from before the move and returns the score after it.
 */
package com.aldebex.sol3dtabpro.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.TestSupport;
import com.aldebex.sol3dtabpro.game.Deal;
import com.aldebex.sol3dtabpro.game.Rules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scoring, pass and undo/redo rules of History, with moves recorded as Deck records them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private final History history = new History();
	private Common c;

	@Before
	public void start() {
		TestSupport.startFront();
		c = Common.instance;
		c.gameMode = 1;
		c.drawThreeCards = false;
		c.setScore(0);
	}

	private int record(int from, int to, int count, boolean reveal) {
		history.record(from, to, count, reveal, 0, c.getScore());
		return c.getScore();
	}

	@Test
	public void normalScoringAndUndoRedoPutTheScoreBack() {
		// Worked numbers from a score of 0: 9→3 adds 5, 3→10 with a reveal adds 15, 10→11 adds
		// nothing, 11→4 takes 15, 8→9 adds nothing, and 24 cards from 9 back to 8 take 100.
		assertEquals(5, record(9, 3, 1, false));
		assertEquals(20, record(3, 10, 1, true));
		assertEquals(20, record(10, 11, 1, false));
		assertEquals(5, record(11, 4, 1, false));
		assertEquals(5, record(8, 9, 1, false));
		assertEquals(-95, record(9, 8, 24, false));
		// Changing drawThreeCards between moves changes only the next move's cost, 20 here instead
		// of 100.
		c.drawThreeCards = true;
		assertEquals(-115, record(9, 8, 24, false));
		int id = history.stateId();
		history.popUndo();
		assertNotEquals(id, history.stateId());
		assertEquals(-95, c.getScore());
		// Two more undos take back the 100-point turn-over and the 8→9 move, which leaves the
		// score at 5.
		history.popUndo();
		history.popUndo();
		assertEquals(5, c.getScore());
		history.popRedo();
		assertEquals(5, c.getScore());
		// A new move drops the moves left to redo.
		assertEquals(10, record(9, 2, 1, false));
		assertTrue(history.isRedoEmpty());
		assertEquals(6, history.size());
		// Back to the start: all moves to redo, the score from before the first.
		history.trimRedo();
		assertTrue(history.isUndoEmpty());
		assertEquals(0, c.getScore());
		// popRedo gives null once nothing is left, so this loop replays all six moves.
		while (history.popRedo() != null) { }
		assertEquals(10, c.getScore());
	}

	@Test
	public void vegasScoresFoundationsAndLimitsThePasses() {
		c.gameMode = 2;
		assertEquals(5, record(9, 10, 1, true));
		assertEquals(5, record(9, 3, 1, false));
		assertEquals(0, record(10, 3, 1, false));
		assertTrue(history.hasStock(1));
		assertFalse(history.hasStock(0));
		c.drawThreeCards = true;
		record(9, 8, 20, false);
		assertTrue(history.hasStock(0));
		record(9, 8, 20, false);
		assertFalse(history.hasStock(0));
		history.popUndo();
		assertTrue(history.hasStock(0));
		c.gameMode = 1;
		record(9, 8, 20, false);
		assertTrue(history.hasStock(0));
	}

	@Test
	public void onlyAWinWithoutUndoIsPerfect() {
		Deal layout = Deck.instance.layout;
		// Three full foundations and 11 cards on pile 13 mean one more card is not yet the win.
		// With 12 cards there, the same move is the win.
		layout.faceUpCount[10] = layout.faceUpCount[11] = layout.faceUpCount[12] = 13;
		layout.faceUpCount[13] = 11;
		history.reset();
		record(9, 13, 1, false);
		assertFalse(Rules.instance.perfectGame);
		layout.faceUpCount[13] = 12;
		record(9, 13, 1, false);
		assertTrue(Rules.instance.perfectGame);
		history.reset();
		assertFalse(Rules.instance.perfectGame);
		record(9, 3, 1, false);
		history.popUndo();
		record(9, 13, 1, false);
		assertFalse(Rules.instance.perfectGame);
	}
}
