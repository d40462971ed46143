/*
 * A fixed-size table snapshot: each of the 14 piles has room for all 52 cards, and only its first
 * faceDownCount plus faceUpCount entries count.
 */
package com.aldebex.sol3dtabpro.game;

/**
 * The cards of each pile (0 deal list, 1..7 tableau, 8 stock, 9 waste, 10..13 foundations),
 * bottom first, and how many of them lie face down and face up.
 */
public class Deal {
	public final int[][] pileCards=new int[14][52];
	public final int[] faceDownCount=new int[14];
	public final int[] faceUpCount=new int[14];
}
