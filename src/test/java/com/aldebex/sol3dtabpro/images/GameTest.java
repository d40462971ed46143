/*
 * Plays Klondike through Front as a user would. The test sends MotionEvents at pile centres,
 * clicks on the undo, redo, hint and menu views, and presses the back and search keys, drawing
 * frames after each input. setDeck puts chosen cards at chosen deal positions so each test knows
 * the exact table; easyDeck and movesDeck build two such layouts. Several tests pause and stop the
 * activity, wait, and call restart to check that the game, its score and its history come back.
 * Assertions read Deck's layout and Common's score.
 */
package com.aldebex.sol3dtabpro.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.Front;
import com.aldebex.sol3dtabpro.R;
import com.aldebex.sol3dtabpro.Scores;
import com.aldebex.sol3dtabpro.TestSupport;
import com.aldebex.sol3dtabpro.database.DatabaseHelper;
import com.aldebex.sol3dtabpro.overlay.HintMarker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;


import javax.microedition.khronos.opengles.GL10;

/** Klondike played from Front's start through its touch, icon, menu and key entry points. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/** Centres of the piles in 480x320 table units: x, y. */
	private static final int[][] PILE = {{0, 0}, {36, 200}, {107, 200}, {175, 200}, {242, 200}, {308, 200}, {376, 200}, {445, 200},
			{40, 30}, {130, 30}, {217, 30}, {288, 30}, {355, 30}, {430, 30}};

	private Front front;
	private GL10 gl;
	private Deck deck;

	@Before
	public void start() {
		begin(TestSupport.startFront());
		settle();
	}

	private void restart() throws Exception {
		begin(TestSupport.restart());
	}

	/**
	 * Shared by start and restart: turns off single click, auto play and hints so that no card
	 * moves unless a test asks for it.
	 */
	private void begin(Front started) {
		front = started;
		gl = TestSupport.surface(front, null);
		deck = Deck.instance;
		Common c = Common.instance;
		c.isFirstRun = false;
		c.singleClick = false;
		c.autoPlay = false;
		c.showHint = false;
		c.drawThreeCards = false;
		c.gameMode = 1;
	}

	private void settle() {
		// Twelve frames of 50 ms give 600 ms of looper time for a move's animation to run out.
		TestSupport.frames(front, gl, 12, 50);
	}

	private void touch(int pile, int action) {
		// Table x scales by playAreaWidth and is offset by half the spare screen width; y scales
		// by the full height. For example, a 480-wide play area on an 800-wide screen puts pile 1
		// at 36 + 160 = 196.
		int x = PILE[pile][0] * Common.playAreaWidth / 480 + (Common.screenWidth - Common.playAreaWidth) / 2;
		int y = PILE[pile][1] * Common.screenHeight / 320;
		long now = SystemClock.uptimeMillis();
		front.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// One 20 ms frame after each event lets the renderer act on it before the next.
		TestSupport.frames(front, gl, 1, 20);
	}

	private void tap(int pile) {
		touch(pile, MotionEvent.ACTION_DOWN);
		touch(pile, MotionEvent.ACTION_UP);
		settle();
	}

	/** A quick second tap: sends the card home. */
	private void doubleTap(int pile) {
		touch(pile, MotionEvent.ACTION_DOWN);
		touch(pile, MotionEvent.ACTION_UP);
		// The second down-up pair follows the first after 40 ms of looper time.
		touch(pile, MotionEvent.ACTION_DOWN);
		touch(pile, MotionEvent.ACTION_UP);
		settle();
	}

	/** Lays the cards out as a fresh deal with the given card (suit*13+rank) at each deal position. */
	private void setDeck(int[] slotAt) {
		TabPiece[] bySlot = new TabPiece[52];
		// deck.cards is reordered in place: each card is found by its slot and put at the position
		// that slotAt names.
		for (TabPiece card : deck.cards) bySlot[card.getSlot()] = card;
		for (int i = 0; i < 52; i++) deck.cards[i] = bySlot[slotAt[i]];
		deck.resetDeck(true);
		// The score is zeroed after the deal, so score checks in the tests start from 0.
		deck.dealCards();
		Common.instance.setScore(0);
		settle();
	}

	/**
	 * The stock holds suit 0 and the ace to jack of suit 1, drawn in order; the tableau holds the
	 * rest so that each pile's cards go home from the top down, pile after pile.
	 */
	private static int[] easyDeck() {
		return easyDeck(false);
	}

	/** With draw three, each three cards drawn show the lowest on top. */
	private static int[] easyDeck(boolean drawThree) {
		int[] playOrder = new int[28];
		// playOrder lists the 28 tableau cards in the order they go home: the queen and king of
		// suit 1 (13+11, 13+12), then suits 2 and 3 from the ace up, cards 26 to 51.
		playOrder[0] = 13 + 11;
		playOrder[1] = 13 + 12;
		for (int i = 2; i < 28; i++) playOrder[i] = 26 + i - 2;
		int[] slotAt = new int[52];
		for (int i = 0; i < 28; i++) {
			int pile = TabPiece.pileOf(i);
			// Pile p starts at item p(p-1)/2 and is filled from its top row down. For example,
			// pile 2 covers items 1 and 2: its top row 1 takes item 1 and its row 0 takes item 2.
			slotAt[i] = playOrder[pile * (pile - 1) / 2 + pile - 1 - TabPiece.rowOf(i)];
		}
		// Stock cards 0 to 23 fill positions 51 down to 28, putting card 0 at 51. With draw three
		// each group of three is reversed: k=0,1,2 go to 49,50,51, so the lowest of the three ends
		// on top.
		for (int k = 0; k < 24; k++) slotAt[drawThree ? 49 - k / 3 * 3 + k % 3 : 51 - k] = k;
		return slotAt;
	}

	@Test
	public void drawOneGameIsPlayedToAWinByTaps() {
		playToAWin(false);
	}

	@Test
	public void drawThreeGameIsPlayedToAWinByTaps() {
		Common.instance.drawThreeCards = true;
		playToAWin(true);
	}

	private void playToAWin(boolean drawThree) {
		setDeck(easyDeck(drawThree));
		int streak = Scores.getCurrentStreak();
		win(drawThree);
		// 625 points: 10 for each of the 24 waste cards and 28 tableau cards sent home, plus 5 for
		// each of the 21 face-down cards turned up.
		assertEquals(24 * 10 + 28 * 10 + 21 * 5, Common.instance.getScore());
		// A negative streak counts as 0 before the win adds one.
		assertEquals(Math.max(streak, 0) + 1, Scores.getCurrentStreak());
		TestSupport.idle();
		assertEquals(View.VISIBLE, front.replayButton.getVisibility());
		assertEquals(View.VISIBLE, front.newGameOverlayButton.getVisibility());

		// Replay must deal the same cards again: the same slot at every position and a full stock.
		front.replayButton.performClick();
		settle();
		assertFalse(deck.gameWon);
		int[] slotAt = easyDeck(drawThree);
		for (int i = 0; i < 52; i++) assertEquals(slotAt[i], deck.cards[i].getSlot());
		assertEquals(24, deck.layout.faceDownCount[8]);
	}

	/** Plays the easy deck home by taps. */
	private void win(boolean drawThree) {
		for (int k = 0; k < 24; k++) {
			// In draw three one stock tap shows three cards, so the stock is tapped once per three
			// waste cards; each waste top then goes home by double tap.
			if (k % (drawThree ? 3 : 1) == 0) tap(8);
			doubleTap(9);
		}
		assertEquals(0, deck.layout.faceUpCount[9] + deck.layout.faceDownCount[8]);
		for (int item = 0; item < 28; item++) {
			int pile = 1;
			while ((pile + 1) * pile / 2 <= item) pile++;
			doubleTap(pile);
		}
		settle();
		assertTrue(deck.gameWon);
		assertEquals(52, deck.layout.faceUpCount[10] + deck.layout.faceUpCount[11] + deck.layout.faceUpCount[12] + deck.layout.faceUpCount[13]);
	}

	private boolean played(int soundRes) throws Exception {
		Field pool = Common.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// soundPool is private on Common; the shadow tells whether the resource was ever played.
		return shadowOf((SoundPool) pool.get(Common.instance)).wasResourcePlayed(soundRes);
	}

	@Test
	public void vegasDrawThreeTurnsTheWasteOverTwiceThenRefuses() throws Exception {
		Common.instance.gameMode = 2;
		Common.instance.drawThreeCards = true;
		setDeck(easyDeck());
		tap(8);
		// With draw three one tap moves three cards to the waste.
		assertEquals(3, deck.layout.faceUpCount[9]);
		for (int pass = 1; pass <= 3; pass++) {
			while (deck.layout.faceDownCount[8] > 0) tap(8);
			tap(8);
		}
		assertEquals(24, deck.layout.faceUpCount[9]);
		assertTrue(played(R.raw.bzzzt));
		assertEquals(front.getText(R.string.Use_Menu_Solve_Game), ShadowToast.getTextOfLatestToast());
		TestSupport.idle();
		// In gameMode 2 the score view shows a dollar sign.
		assertTrue(((TextView) front.findViewById(R.id.tvFrScore)).getText().toString().contains("$"));
	}

	/** Piles 1, 5, 6, 7 end in a ten of suit 1, a jack of suit 3, a queen of suit 0 and a king of suit 2. */
	private static int[] movesDeck() {
		int[] slotAt = new int[52];
		for (int i = 0; i < 52; i++) slotAt[i] = i;
		int[][] swaps = {{6, 22}, {24, 49}, {26, 11}, {27, 38}};
		for (int[] swap : swaps) {
			// Plain swaps on the identity order; for example, {6, 22} puts card 22 at position 6
			// and card 6 at 22.
			slotAt[swap[0]] = swap[1];
			slotAt[swap[1]] = swap[0];
		}
		return slotAt;
	}

	@Test
	public void cardsAndRunsMoveBetweenTableauPilesAndUndoRedoPutThemBack() throws Exception {
		setDeck(movesDeck());
		Common.instance.singleClick = true;
		// With singleClick on, one tap moves pile 6's queen onto pile 7's king. Pile 6 is left
		// with one face-up card, and pile 7 now shows two.
		tap(6);
		assertEquals(2, deck.layout.faceUpCount[7]);
		assertEquals(1, deck.layout.faceUpCount[6]);
		Common.instance.singleClick = false;
		// With singleClick off a move takes two taps, source then target: pile 1's ten goes onto
		// pile 5's jack, leaving pile 1 empty.
		tap(1);
		tap(5);
		assertEquals(0, deck.layout.faceUpCount[1]);
		assertEquals(2, deck.layout.faceUpCount[5]);
		// The king and queen move from pile 7 as a run to the empty pile 1, with card 38 at the
		// bottom.
		tap(7);
		tap(1);
		assertEquals(2, deck.layout.faceUpCount[1]);
		assertEquals(38, deck.cards[deck.layout.pileCards[1][0]].getSlot());
		// 10 points, 5 for each card turned face up, on pile 6 and on pile 7; undoing the run's
		// move below takes one 5 back.
		assertEquals(10, Common.instance.getScore());

		touch(2, MotionEvent.ACTION_DOWN);
		// A drag from pile 2 to pile 3 is refused with the buzz sound, and both piles keep their
		// one face-up card.
		touch(3, MotionEvent.ACTION_UP);
		settle();
		assertTrue(played(R.raw.bzzzt));
		assertEquals(1, deck.layout.faceUpCount[2]);
		assertEquals(1, deck.layout.faceUpCount[3]);

		front.undoImage.performClick();
		settle();
		assertEquals(0, deck.layout.faceUpCount[1]);
		assertEquals(5, Common.instance.getScore());
		front.redoImage.performClick();
		settle();
		assertEquals(2, deck.layout.faceUpCount[1]);
		assertEquals(10, Common.instance.getScore());
		// The back key undoes one move and the search key redoes it.
		front.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals(0, deck.layout.faceUpCount[1]);
		front.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		settle();
		assertEquals(2, deck.layout.faceUpCount[1]);

		front.findViewById(R.id.miFrUndoAllSubMenu).performClick();
		// Ten settles give the undone moves time to animate before the history is checked.
		for (int i = 0; i < 10; i++) settle();
		assertTrue(deck.history.isUndoEmpty());
		assertEquals(0, Common.instance.getScore());
		front.findViewById(R.id.miFrRedoAllSubMenu).performClick();
		for (int i = 0; i < 10; i++) settle();
		assertTrue(deck.history.isRedoEmpty());
		assertEquals(2, deck.layout.faceUpCount[1]);
		assertEquals(10, Common.instance.getScore());
	}

	@Test
	public void hintShowsAMoveAndAKeyPressDismissesIt() {
		setDeck(movesDeck());
		front.hintImage.performClick();
		// The hint is shown as an animation and is not a move, so the history size is unchanged.
		// The back key press that dismisses it is consumed.
		assertTrue(deck.hasAnimation());
		int moves = deck.history.size();
		assertTrue(front.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(moves, deck.history.size());
		assertFalse(deck.hasAnimation());
	}

	/** Taps the hint icon; gives the card the hint points at (-2 the stock). */
	private int hint() throws Exception {
		front.hintImage.performClick();
		Field marker = Deck.class.getDeclaredField("hintMarker");
		marker.setAccessible(true);
		// hintMarker is private on Deck.
		return ((HintMarker) marker.get(deck)).getTarget();
	}

	@Test
	public void hintsAfterAMovePointAtCardsThatCanMoveAndAfterAnUndoAtTheRedo() throws Exception {
		setDeck(movesDeck());
		Common.instance.singleClick = true;
		tap(6);
		// The jack onto the queen, the ten onto the jack, the stock: in turn
		int[] moves = {deck.layout.pileCards[5][4], deck.layout.pileCards[1][0], -2};
		// Repeated hint taps cycle through the possible moves and start over, so six taps see the
		// three targets twice.
		for (int i = 0; i < 6; i++) assertEquals(moves[i % 3], hint());
		tap(8);
		// After drawing from the stock, the same three hints come back, starting again from the
		// first.
		for (int i = 0; i < 3; i++) assertEquals(moves[i], hint());
		// After an undo: the move redo makes, the stock again
		front.undoImage.performClick();
		settle();
		assertEquals(-2, hint());
		assertEquals(-2, hint());
	}

	@Test
	public void autoPlaySendsCardsHomeByItself() {
		Common.instance.autoPlay = true;
		setDeck(easyDeck());
		tap(8);
		settle();
		settle();
		assertEquals(0, deck.layout.faceUpCount[9]);
		assertTrue(deck.layout.faceUpCount[10] + deck.layout.faceUpCount[11] + deck.layout.faceUpCount[12] + deck.layout.faceUpCount[13] >= 2);
	}

	@Test
	public void newGameCountsTheUnwonGameAsPlayed() {
		Common.instance.winnableGames = false;
		setDeck(easyDeck());
		tap(8);
		int played = Scores.getTotalGamesPlayed();
		front.findViewById(R.id.miFrNewGame).performClick();
		settle();
		assertEquals(played + 1, Scores.getTotalGamesPlayed());
		assertTrue(deck.history.isUndoEmpty());
		assertEquals(0, deck.layout.faceUpCount[9]);
	}

	@Test
	public void frontIconsFollowTheSettings() {
		Common.instance.showHintButton = false;
		Common.instance.showMenuButton = false;
		TestSupport.controller.pause().resume();
		assertEquals(View.GONE, front.hintImage.getVisibility());
		assertEquals(View.GONE, front.findViewById(R.id.ivFrMenu).getVisibility());
		boolean sound = Common.instance.soundEnabled;
		front.findViewById(R.id.ivFrSound).performClick();
		assertEquals(!sound, Common.instance.soundEnabled);
		front.findViewById(R.id.llFrScore).performLongClick();
		TestSupport.idle();
		assertEquals(Scores.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
	}

	private int[][] table() {
		int[][] table = new int[14][];
		for (int pile = 1; pile < 14; pile++) {
			// Each row holds the face-down count and then the slots in pileCards order, so
			// comparing rows compares both contents and which cards are hidden.
			int size = deck.layout.faceDownCount[pile] + deck.layout.faceUpCount[pile];
			table[pile] = new int[size + 1];
			table[pile][0] = deck.layout.faceDownCount[pile];
			for (int k = 0; k < size; k++) table[pile][k + 1] = deck.cards[deck.layout.pileCards[pile][k]].getSlot();
		}
		return table;
	}

	@Test
	public void pausedGameIsThereOnTheNextStartWithItsHistory() throws Exception {
		setDeck(movesDeck());
		Common.instance.singleClick = true;
		tap(6);
		tap(1);
		front.undoImage.performClick();
		settle();
		front.hintImage.performClick();
		int[][] table = table();
		int score = Common.instance.getScore();
		// Two saves of a game that has no row yet, at once, make one row
		long rows = 0;
		for (int k = 0; k < 8; k++) {
			// Deleting the row makes every round a first save. Eight rounds, each followed by a
			// 200 ms wait, give the two saves chances to overlap, and the largest count seen must
			// still be one.
			DatabaseHelper.instance.getWritableDatabase().delete("game", "game_key=?", new String[] {"local"});
			deck.saveGameToDatabase();
			deck.saveGameToDatabase();
			Thread.sleep(200);
			rows = Math.max(rows, DatabaseUtils.queryNumEntries(DatabaseHelper.instance.getReadableDatabase(), "game", "game_key=?", new String[] {"local"}));
		}
		assertEquals(1, rows);
		// The stop and sleep let the activity's save end before restart reloads the game.
		TestSupport.controller.pause().stop();
		Thread.sleep(1500);

		restart();
		assertEquals(score, Common.instance.getScore());
		assertArrayEquals(table, table());
		assertPiecesFollowTheLayout();
		// Redo replays the move undone before the pause, moving pile 1's ten onto pile 5 and
		// emptying pile 1.
		front.redoImage.performClick();
		settle();
		assertEquals(0, deck.layout.faceUpCount[1]);
		assertPiecesFollowTheLayout();
		front.undoImage.performClick();
		settle();
		front.undoImage.performClick();
		settle();
		// Undoing both moves turns pile 6 and pile 7 back to their dealt state.
		assertEquals(1, deck.layout.faceUpCount[7]);
		assertTrue(deck.history.isUndoEmpty());
		assertPiecesFollowTheLayout();
	}

	/** Each piece rests on the pile and row the layout gives it, face up where the layout says. */
	private void assertPiecesFollowTheLayout() {
		for (int pile = 1; pile < 14; pile++)
			for (int k = 0; k < deck.layout.faceDownCount[pile] + deck.layout.faceUpCount[pile]; k++) {
				TabPiece card = deck.cards[deck.layout.pileCards[pile][k]];
				assertEquals(pile, card.getType());
				assertEquals(k, card.getRow());
				// flip 180 means face down and 0 face up, compared exactly with a delta of 0.
				assertEquals(k < deck.layout.faceDownCount[pile] ? 180 : 0, card.getModel().flip, 0);
			}
	}

	@Test
	public void wonGameComesBackWithItsCardsOnTheFoundations() throws Exception {
		setDeck(easyDeck());
		win(false);
		TestSupport.controller.pause().stop();
		Thread.sleep(1500);

		restart();
		assertTrue(deck.gameWon);
		assertEquals(52, deck.layout.faceUpCount[10] + deck.layout.faceUpCount[11] + deck.layout.faceUpCount[12] + deck.layout.faceUpCount[13]);
		assertPiecesFollowTheLayout();
	}

	@Test
	public void gameOfTheOldPreferencesIsTakenOverOnce() throws Exception {
		// With the database closed and deleted, no saved game is found there, so the old
		// preferences are the only source.
		DatabaseHelper.instance.closeDb();
		RuntimeEnvironment.getApplication().deleteDatabase("data.db");
		SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = old.edit().putString("upgradeMessageShown", "2.0").putBoolean("gameSaved", true);
		int[] downs = new int[14];
		for (int i = 0; i < 52; i++) {
			int pile = TabPiece.pileOf(i);
			// Each card i is written at the next row of its deal pile, with downs counting rows
			// per pile, and Card entries pair each card with 51 minus its index.
			editor.putInt("Pile" + pile + "," + downs[pile]++, i).putInt("Card" + i, 51 - i);
		}
		for (int pile = 1; pile <= 7; pile++) editor.putInt("FDC" + pile, pile - 1).putInt("FUC" + pile, 1);
		// The stock's last row is set to -1 and card 51 lies alone face up on the waste, over 23
		// face-down stock cards: one draw, matching the single undo entry from pile 8 to 9.
		editor.putInt("Pile8,23", -1).putInt("Pile9,0", 51).putInt("FDC8", 23).putInt("FUC9", 1);
		editor.putInt("UndoCount", 1).putInt("UndoFrom0", 8).putInt("UndoTo0", 9).putInt("UndoNumCards0", 1).apply();

		restart();
		settle();
		assertEquals(1, deck.layout.faceUpCount[9]);
		assertEquals(0, deck.cards[deck.layout.pileCards[9][0]].getSlot());
		assertEquals(51, deck.cards[deck.layout.pileCards[1][0]].getSlot() + 6);
		// The marker changes once the game is taken over, so the old game is not taken a second
		// time.
		assertEquals("", old.getString("upgradeMessageShown", null));
		front.undoImage.performClick();
		settle();
		// Undoing the recorded draw puts the card back, and the stock again holds all 24.
		assertEquals(24, deck.layout.faceDownCount[8]);
	}
}
