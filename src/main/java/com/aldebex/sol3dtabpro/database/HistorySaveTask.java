/*
 * Writes the solve difficulty, the paid-for-solution flag as 1 or 0, and the played array as text
 * into the single history row keyed "current", updating that row if it exists.
 */
package com.aldebex.sol3dtabpro.database;

import android.content.ContentValues;

import java.util.Arrays;

class HistorySaveTask implements Runnable
{
    final DatabaseHelper helper;
    final int solveDifficulty;
    final boolean paidForSolution;
    final int[] played;

    HistorySaveTask(DatabaseHelper helper, int difficulty, boolean paidForSolution, int[] played)
    {
        this.helper = helper;
        this.solveDifficulty = difficulty;
        this.paidForSolution = paidForSolution;
        this.played = played;
    }

    @Override
    public void run()
    {
        ContentValues values = new ContentValues();
        values.put("history_key", "current");
        values.put("SolveDifficulty", solveDifficulty);
        values.put("SolvePaidForSolution", paidForSolution ? 1 : 0);
        // The array is read when the task runs, not when saveHistory is called, so changes made in
        // between end up in the saved row.
        values.put("Played", Arrays.toString(played));
        helper.insertOrUpdate("history", "history_key", "current", values);
    }
}
