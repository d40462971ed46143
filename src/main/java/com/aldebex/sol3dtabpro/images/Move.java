/*
 * Mutable record of one move; popRedo rewrites score and offsetPile9, so a later undo returns to
 * the values from before that move.
 */
package com.aldebex.sol3dtabpro.images;

/**
 * One move of the history: count cards from pile from to pile to, whether it turned a card up,
 * and the waste offset and score from before it.
 */
public class Move {
	public int from;
	public int to;
	public int count;
	public boolean reveal;
	public int score;
	public int offsetPile9;

	public Move(int from, int to, int count, boolean reveal, int offsetPile9, int score) {
		this.from=from;
		this.to=to;
		this.count=count;
		this.reveal=reveal;
		this.offsetPile9=offsetPile9;
		this.score=score;
	}
}
