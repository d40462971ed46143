/*
 * Keeps the undo/redo list of the current game and the score that goes with it. record adds a move
 * after cutting off anything that could be redone. popUndo and popRedo move the pointer back and
 * forth, restoring or recomputing the score and Deck's waste offset. A solution from Rules arrives
 * as redo moves through addRedo and is marked replaying. helped and replaying decide whether a
 * finished game counts as perfect, and save, load and restore move the list to and from the
 * database or the old preferences.
 */
package com.aldebex.sol3dtabpro.images;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.database.DatabaseHelper;
import com.aldebex.sol3dtabpro.database.Logger;
import com.aldebex.sol3dtabpro.game.Deal;
import com.aldebex.sol3dtabpro.game.Rules;

import java.util.ArrayList;

/**
 * The moves of the current game: those before the pointer are done (undo), those after it were
 * undone (redo). Each move carries its score: recording or redoing one adds what it scores, and
 * undoing it puts back the score from before it.
 */
public class History {

	private static final String tag="History";

	private final ArrayList<Move> moves=new ArrayList<Move>();
	private int pointer=0;
	/**
	 * Grows by one on every change of the list or the pointer and never goes back.
	 */
	private int stateId=0;
	/** Set for the solution's history, whose redo moves play the deal to a win. */
	public boolean replaying=false;
	private boolean helped=false;		/* A move was undone since the deal. */

	public void record(int from, int to, int count, boolean reveal, int wasteOffset, int score)
	{
		while (moves.size()>pointer) moves.remove(moves.size()-1);
		Move move=new Move(from, to, count, reveal, wasteOffset, score);
		moves.add(move);
		pointer++;
		stateId++;
		Common.instance.addScore(scoreOf(move));
		// The last card to a foundation: perfect when no move was undone and no solution played.
		if (to>=10 && to<=13 && !helped && !replaying && Rules.instance!=null)
		{
			// Each foundation move overwrites perfectGame, and it is true only when the layout's
			// foundations hold 51 cards at this call.
			Deal layout=Deck.instance.layout;
			Rules.instance.perfectGame=layout.faceUpCount[10]+layout.faceUpCount[11]+layout.faceUpCount[12]+layout.faceUpCount[13]==51;
		}
	}

	public Move popUndo()
	{
		if (isUndoEmpty()) return null;
		Move move=moves.get(--pointer);
		stateId++;
		// Any undo rules out a perfect game for the rest of this deal, until reset.
		helped=true;
		// The move's stored score is the one from before it, so undoing restores it exactly.
		Common.instance.setScore(move.score);
		Deck.instance.wasteOffset=move.offsetPile9;
		return move;
	}

	public Move popRedo()
	{
		if (isRedoEmpty()) return null;
		Move move=moves.get(pointer++);
		stateId++;
		// A solution's moves get the score and waste offset from before them here.
		move.score=Common.instance.getScore();
		move.offsetPile9=Deck.instance.wasteOffset;
		Common.instance.addScore(scoreOf(move));
		return move;
	}

	/** The move redo would make next (what the hint shows first), or null. */
	public Move peekUndo() { return isRedoEmpty() ? null : moves.get(pointer); }

	public boolean isUndoEmpty() { return pointer==0; }

	public boolean isRedoEmpty() { return pointer==moves.size(); }

	/**
	 * Goes back to the start of the game, as Deck does with the cards: every move can be redone,
	 * and the score is the one from before the first move.
	 */
	public void trimRedo()
	{
		if (pointer==0) return;
		// The first move's stored score is the game's starting score.
		Common.instance.setScore(moves.get(0).score);
		pointer=0;
		stateId++;
		helped=true;
	}

	/** Adds a move to redo; Rules.Solitaire.newHistory builds the solution with it. */
	public void addRedo(int from, int to, int count, boolean reveal)
	{
		// Neither pointer nor stateId changes; the score and offset of 0 are placeholders that
		// popRedo replaces.
		moves.add(new Move(from, to, count, reveal, 0, 0));
	}

	public void reset()
	{
		moves.clear();
		pointer=0;
		stateId++;
		replaying=false;
		helped=false;
		// Clears perfectGame as well, so a new deal starts without it.
		if (Rules.instance!=null) Rules.instance.perfectGame=false;
	}

	/** The moves done. */
	public int size() { return pointer; }

	public int stateId() { return stateId; }

	/**
	 * Whether the waste may be turned over onto an empty stock: Vegas scoring allows one pass
	 * through the stock with draw one and three with draw three, the others any number.
	 */
	public boolean hasStock(int stockCount)
	{
		if (Common.instance.gameMode!=2) return true;
		if (stockCount>0) return true;
		// Example, Vegas with draw three: after two turn-overs 2<2 fails, so an empty stock can't
		// be refilled; with draw one the limit 0 allows none.
		return turnOvers() < (Common.instance.drawThreeCards ? 2 : 0);
	}

	private int turnOvers()
	{
		int count=0;
		// Only moves done count; undone turn-overs past the pointer don't.
		for (int i=0; i<pointer; i++) if (moves.get(i).from==9 && moves.get(i).to==8) count++;
		return count;
	}

	/** What a move scores: normal scoring (gameMode 1), Vegas (2), none (0). */
	static int scoreOf(Move move)
	{
		boolean toBase=move.to>=10 && move.to<=13;
		boolean fromBase=move.from>=10 && move.from<=13;
		if (toBase && fromBase) return 0;			/* An ace moved between empty foundations. */
		// Vegas: 5 per card to a foundation, -5 per card back from one, and nothing for anything
		// else.
		if (Common.instance.gameMode==2) return toBase ? 5*move.count : fromBase ? -5*move.count : 0;
		if (Common.instance.gameMode!=1) return 0;
		// Normal scoring: 5 for a turned-up card, plus 10 to a foundation or -15 from one, and 5
		// from waste to tableau. A turn-over of the waste costs 20 with draw three or 100 with
		// draw one. E.g. a tableau card going home that reveals a card scores 15.
		int score=move.reveal ? 5 : 0;
		if (toBase) score+=10;
		else if (fromBase) score-=15;
		else if (move.from==9 && move.to>=1 && move.to<=7) score+=5;
		else if (move.from==9 && move.to==8) score-=Common.instance.drawThreeCards ? 20 : 100;
		return score;
	}

	public void save(String key)
	{
		// Passes a copy of the list together with turnOvers and the pointer.
		DatabaseHelper.instance.saveUndo(key, new ArrayList<Move>(moves), turnOvers(), pointer);
	}

	/** Reads back what save wrote; with nothing saved the history is empty. */
	public void load(String key)
	{
		reset();
		Cursor cursor=DatabaseHelper.instance.loadUndo(key);
		try
		{
			// With no row, or UndoCount 0, the history stays empty after reset.
			if (cursor==null || cursor.getCount()==0 || DatabaseHelper.getInt(cursor, "UndoCount")==0) return;
			int[] from=DatabaseHelper.getIntArray(cursor, "UndoFrom");
			int[] to=DatabaseHelper.getIntArray(cursor, "UndoTo");
			int[] count=DatabaseHelper.getIntArray(cursor, "UndoNumCards");
			int[] reveal=DatabaseHelper.getIntArray(cursor, "UndoFlip");
			int[] offset=DatabaseHelper.getIntArray(cursor, "OffsetPile9");
			int[] score=DatabaseHelper.getIntArray(cursor, "UndoScore");
			// The six arrays are read as parallel, one entry per move, with from's length setting
			// the count.
			for (int i=0; i<from.length; i++) moves.add(new Move(from[i], to[i], count[i], reveal[i]==1, offset[i], score[i]));
			// The pointer is capped at the number of moves read.
			pointer=Math.min(DatabaseHelper.getInt(cursor, "UndoPointer"), moves.size());
		} catch (Exception | Error ex) {
			Logger.error(tag, "load()", ex);
			// On any failure the half-read list is dropped.
			reset();
		} finally {
			if (cursor!=null) cursor.close();
		}
	}

	/** Reads the history of a game saved in the old preferences, keys beside the game's. */
	public void restore(SharedPreferences prefs, String prefix)
	{
		reset();
		int size=prefs.getInt(prefix+"UndoCount", 0);
		for (int i=0; i<size; i++)
		{
			// Missing move keys give -1 for piles and count, false for reveal, and 0 for offset
			// and score.
			moves.add(new Move(prefs.getInt(prefix+"UndoFrom"+i, -1), prefs.getInt(prefix+"UndoTo"+i, -1),
					prefs.getInt(prefix+"UndoNumCards"+i, -1), prefs.getBoolean(prefix+"UndoFlip"+i, false),
					prefs.getInt(prefix+"OffsetPile9"+i, 0), prefs.getInt(prefix+"UndoScore"+i, 0)));
		}
		// Without UndoPointer every stored move counts as done.
		pointer=Math.min(prefs.getInt(prefix+"UndoPointer", size), size);
	}
}
