/*
 * Saves an undo list as the row for its key. Each Move's from, to, card count, reveal flag, pile-9
 * offset and score go into six parallel arrays the length of the list, each stored as
 * Arrays.toString text. The row also holds the move count, redeal count and pointer. The task runs
 * on the thread started by saveUndo while the list may still change, so the list size is compared
 * again before writing.
 */
package com.aldebex.sol3dtabpro.database;

import android.content.ContentValues;

import com.aldebex.sol3dtabpro.images.Move;

import java.util.ArrayList;
import java.util.Arrays;

class UndoSaveTask implements Runnable
{
    final DatabaseHelper helper;

    final ArrayList undoList;
    final String undoKey;
    final int undoRedealCount;
    final int undoPointer;

    UndoSaveTask(DatabaseHelper helper, ArrayList undoList, String undoKey, int undoRedealCount, int undoPointer)
    {
        this.helper = helper;
        this.undoList = undoList;
        this.undoKey = undoKey;
        this.undoRedealCount = undoRedealCount;
        this.undoPointer = undoPointer;
    }

    @Override
    public void run()
    {
        int i;
        // The size is read once, and every array and UndoCount use it.
        int size = undoList.size();
        ContentValues values = new ContentValues();
        // A failed cast to Move, or an index error from the list shrinking mid-read, lands in the
        // catch. The catch logs it and drops this save without writing.
        try
        {
            values.put("undo_key", undoKey);
            values.put("UndoCount", size);

            int[] from = new int[size];
            int[] to = new int[size];
            int[] numCards = new int[size];
            int[] flip = new int[size];
            int[] offsetPile9 = new int[size];
            int[] score = new int[size];

            // Entry i of every array comes from the same Move, so index i across the six columns
            // rebuilds one move.
            for (i = 0; i < size; i++)
            {
                from[i] = ((Move) undoList.get(i)).from;
                to[i] = ((Move) undoList.get(i)).to;
                numCards[i] = ((Move) undoList.get(i)).count;
                flip[i] = ((Move) undoList.get(i)).reveal ? 1 : 0;
                offsetPile9[i] = ((Move) undoList.get(i)).offsetPile9;
                score[i] = ((Move) undoList.get(i)).score;
            }

            values.put("UndoFrom", Arrays.toString(from));
            values.put("UndoTo", Arrays.toString(to));
            values.put("UndoNumCards", Arrays.toString(numCards));
            values.put("UndoFlip", Arrays.toString(flip));
            values.put("OffsetPile9", Arrays.toString(offsetPile9));
            values.put("UndoScore", Arrays.toString(score));
            values.put("UndoRedealCount", undoRedealCount);
            values.put("UndoPointer", undoPointer);

        } catch (Exception | Error e)
        {
            Logger.error("DbAdapter", "SaveUndo()", e);
            return;
        }

        // Skip the save if the undo list changed size while it was being read.
        if (size == undoList.size())
            helper.insertOrUpdate("undo", "undo_key", undoKey, values);
    }
}
