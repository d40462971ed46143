/*
 * Each strip holds its suit, a drawn position and a resting target. dragTo pins it under the
 * finger, moveTo sets a new target and releases it, and each animate call closes a third of the
 * gap until the strip snaps home. The geometry is set in logical units and converted through
 * SuitOrderView, both for hit tests and for drawing.
 */
package com.aldebex.sol3dtabpro.database;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.SuitOrderView;

/**
 * One of the four upright strips of the suit order screen. The 480x320 logical area holds four
 * slots side by side, each 120 wide; a strip rests in its slot, follows the finger while dragged
 * and glides to a new slot when moved. Positions are screen pixels (top left corner).
 */
public class SuitStrip {
	private static final int SLOT_WIDTH = 120;
	private static final int STRIP_WIDTH = 100;
	private static final int STRIP_TOP = 70;
	private static final int STRIP_HEIGHT = 180;

	/** Suits in baseOrder's numbering: spades, clubs, diamonds, hearts */
	private static final String[] SYMBOLS = {"\u2660", "\u2663", "\u2666", "\u2665"};

	private final int suit;
	private float x, y;
	private int targetX, targetY;
	private boolean dragging = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SuitStrip(int suit, int slot) {
		this.suit = suit;
		targetX = slotX(slot);
		targetY = slotY(slot);
		reset();
	}

	public int getSuit() {
		return suit;
	}

	/** Screen position of a slot's strip */
	public static int slotX(int i) {
		// The left edge is the slot's left plus half the spare width: slot 2 gives 2*120 + 10 =
		// 250 logical units.
		return SuitOrderView.toScreenX(i * SLOT_WIDTH + (SLOT_WIDTH - STRIP_WIDTH) / 2);
	}

	public static int slotY(int i) {
		return SuitOrderView.toScreenY(STRIP_TOP);
	}

	/**
	 * The slot under a screen point, or -1. A y of -1 asks for the column alone, as a drop does.
	 */
	public static int findIndexAt(int x, int y) {
		int lx = SuitOrderView.toLogicalX(x);
		if (lx < 0 || lx >= 4 * SLOT_WIDTH) {
			return -1;
		}
		if (y != -1) {
			int ly = SuitOrderView.toLogicalY(y);
			if (ly < STRIP_TOP || ly >= STRIP_TOP + STRIP_HEIGHT) {
				return -1;
			}
		}
		// Example: logical x 250 gives slot 2. An x of 480 is already rejected, so the result
		// stays within 0..3.
		return lx / SLOT_WIDTH;
	}

	/** Centres the strip under the finger; it stays there until moved */
	public void dragTo(int x, int y) {
		dragging = true;
		// Half the scaled strip size is taken off so the finger sits in the middle of the strip.
		this.x = x - STRIP_WIDTH * SuitOrderView.scale / 2;
		this.y = y - STRIP_HEIGHT * SuitOrderView.scale / 2;
	}

	/** Sets the resting place that animate glides to */
	public void moveTo(int x, int y) {
		dragging = false;
		targetX = x;
		targetY = y;
	}

	/** Puts the strip at its resting place at once */
	public void reset() {
		dragging = false;
		x = targetX;
		y = targetY;
	}

	/** One animation step: a third of the way to the resting place */
	public void animate() {
		if (dragging) {
			return;
		}
		// Example: moving from x 0 towards 90 gives 30, then 50, then about 63. Once both gaps are
		// under a pixel, reset snaps the strip onto its target.
		x += (targetX - x) / 3;
		y += (targetY - y) / 3;
		if (Math.abs(targetX - x) < 1 && Math.abs(targetY - y) < 1) {
			reset();
		}
	}

	public void draw(Canvas canvas) {
		float s = SuitOrderView.scale;
		rect.set(x, y, x + STRIP_WIDTH * s, y + STRIP_HEIGHT * s);
		// Faded while sorting is off, when the strips can't be dragged
		paint.setColor(Common.instance.sortBases ? Color.WHITE : Color.GRAY);
		canvas.drawRoundRect(rect, 8 * s, 8 * s, paint);
		// Suits 2 and 3, diamonds and hearts, are red.
		paint.setColor(suit > 1 ? Color.RED : Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(70 * s);
		// The baseline is pushed 25 units down so the symbol sits roughly in the middle of the
		// strip.
		canvas.drawText(SYMBOLS[suit], rect.centerX(), rect.centerY() + 25 * s, paint);
	}
}
