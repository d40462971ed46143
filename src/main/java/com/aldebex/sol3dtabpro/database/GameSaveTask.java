/*
 * Writes one game snapshot as the row for its key. The snapshot holds each of the 14 piles as its
 * 52-slot card array, the face-down and face-up count per pile, the slot of each of the 52 cards,
 * the pile-9 offset and the game-over flag. It runs on the thread started by saveGame and reads
 * the deal and cards at that time.
 */
package com.aldebex.sol3dtabpro.database;

import android.content.ContentValues;

import com.aldebex.sol3dtabpro.game.Deal;
import com.aldebex.sol3dtabpro.images.TabPiece;

import java.util.Arrays;

class GameSaveTask implements Runnable
{
    final DatabaseHelper helper;
    final String gameKey;
    final Deal state;
    final TabPiece[] cards;
    final int offsetPile9Top;
    final boolean gameOver;

    GameSaveTask(DatabaseHelper helper, String gameKey, Deal state, TabPiece[] cards, int offsetPile9Top, boolean gameOver)
    {
        this.helper = helper;
        this.gameKey = gameKey;
        this.state = state;
        this.cards = cards;
        this.offsetPile9Top = offsetPile9Top;
        this.gameOver = gameOver;
    }

    @Override
    public void run()
    {
        ContentValues values = new ContentValues();
        values.put("game_key", gameKey);

        // One 52-entry buffer is reused for every pile and then for the card slots. This works
        // because each fill is turned into a string by Arrays.toString before the next fill
        // overwrites it.
        int[] pile = new int[52];
        int[] faceDowns = new int[14];
        int[] faceUps = new int[14];
        for (int i = 0; i < 14; i++)
        {
            for (int c = 0; c < 52; c++)
                pile[c] = state.pileCards[i][c];

            values.put("Pile" + i, Arrays.toString(pile));

            faceDowns[i] = state.faceDownCount[i];
            faceUps[i] = state.faceUpCount[i];
        }

        values.put("FaceDowns", Arrays.toString(faceDowns));
        values.put("FaceUps", Arrays.toString(faceUps));

        for (int c = 0; c < 52; c++)
            pile[c] = cards[c].getSlot();

        values.put("Cards", Arrays.toString(pile));

        values.put("OffsetPile9Top", offsetPile9Top);
        // Stored as 1 or 0 so that getBoolean reads it back.
        values.put("GameOver", gameOver ? 1 : 0);

        helper.insertOrUpdate("game", "game_key", gameKey, values);
    }
}
