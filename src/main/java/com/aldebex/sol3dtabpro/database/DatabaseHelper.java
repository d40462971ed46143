/*
 * Stores game, undo and history records in a SQLite database, with one row per key in each table.
 * Loads run on the calling thread and return a cursor already moved to its first row. Saves hand
 * their data to a Runnable task started on a new thread. That task turns the arrays into
 * bracketed, comma-separated text and writes the row through insertOrUpdate. parseIntArray and the
 * cursor getters read those values back.
 */
package com.aldebex.sol3dtabpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.game.Deal;
import com.aldebex.sol3dtabpro.images.TabPiece;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static DatabaseHelper instance = null;

    public DatabaseHelper(Context context) {
        // The database file is "data.db" at schema version 1. Calling getReadableDatabase here
        // opens or creates the file at construction, so onCreate runs now on a first install
        // rather than on the first query.
        super(context, "data.db", null, 1);
        getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Sets the shared upgradeCheckPending flag whenever the tables are created, which also
        // happens after onUpgrade drops them.
        Common.instance.upgradeCheckPending = true;
        // The Pile columns and FaceDowns, FaceUps and Cards hold int arrays as text in
        // Arrays.toString form, such as "[3, 17, 0]", which parseIntArray reads back.
        database.execSQL("CREATE TABLE game(_id INTEGER PRIMARY KEY AUTOINCREMENT,game_key TEXT,Pile0 TEXT,Pile1 TEXT,Pile2 TEXT,Pile3 TEXT,Pile4 TEXT,Pile5 TEXT,Pile6 TEXT,Pile7 TEXT,Pile8 TEXT,Pile9 TEXT,Pile10 TEXT,Pile11 TEXT,Pile12 TEXT,Pile13 TEXT,FaceDowns TEXT,FaceUps TEXT,Cards TEXT,OffsetPile9Top INTEGER,GameOver INTEGER)");
        database.execSQL("CREATE TABLE undo(_id INTEGER PRIMARY KEY AUTOINCREMENT,undo_key TEXT,UndoCount INTEGER,UndoFrom TEXT,UndoTo TEXT,UndoNumCards TEXT,UndoFlip TEXT,OffsetPile9 TEXT,UndoScore TEXT,UndoRedealCount INTEGER,UndoPointer INTEGER)");
        database.execSQL("CREATE TABLE history(_id INTEGER PRIMARY KEY AUTOINCREMENT,history_key TEXT,SolveDifficulty INTEGER,SolvePaidForSolution INTEGER,Played TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops all three tables and recreates them empty, so saved games, undo
        // data and history are lost.
        database.execSQL("DROP TABLE IF EXISTS game");
        database.execSQL("DROP TABLE IF EXISTS undo");
        database.execSQL("DROP TABLE IF EXISTS history");
        onCreate(database);
    }

    /**
     * Returns the _id of the first matching row. It returns -1 when no row matches, the database
     * is unavailable or the query throws, and the cursor is closed in every case. The column name
     * goes straight into the SQL text, while the value is bound as a parameter.
     */
    private int findId(String table, String dbParameter, String parameterValue) {
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            if (readableDatabase != null) {
                cursor = readableDatabase.query(true, table, null, dbParameter + "=?",
                        new String[]{parameterValue}, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    return cursor.getInt(columnIndex);
                }
            }
        } catch (Exception | Error e) {
            Logger.error("DbAdapter", "GetID()", e);
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * The lookup and the write are two separate calls, made under the helper's lock so that
     * saves on other threads wait. Write errors are only logged, so the caller never learns a save
     * failed.
     */
    synchronized void insertOrUpdate(String table, String dbParameter, String parameterValue, ContentValues contentValues) {
        int id = findId(table, dbParameter, parameterValue);

        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            if (writableDatabase != null) {
                // findId also returns -1 when its lookup fails, so a failed lookup leads to an
                // insert as well.
                if (id == -1) {
                    writableDatabase.insert(table, null, contentValues);
                } else {
                    writableDatabase.update(table, contentValues, "_id=?", new String[]{Integer.toString(id)});
                }
            }
        } catch (Exception | Error e) {
            Logger.error("DbAdapter", "InsertOrUpdate()", e);
        }
    }

    /**
     * Returns null if the database can't be opened. moveToFirst's result is ignored, so the caller
     * must check that a row exists and must close the cursor.
     */
    public Cursor loadGame(String key) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = null;
        if (readableDatabase != null &&
                (cursor = readableDatabase.query(true, "game", null, "game_key=?", new String[]{key}, null, null, null, null)) != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Returns at once and the write happens later on its own thread, so a load made straight after
     * may still see the old row. The deal and card array are read when that thread runs, not at
     * this call.
     */
    public void saveGame(String key, Deal deal, TabPiece[] tabPieceArr, int offsetPile9Top, boolean gameOver) {
        new Thread(new GameSaveTask(this, key, deal, tabPieceArr, offsetPile9Top, gameOver)).start();
    }

    /**
     * Same as loadGame, except that exceptions are logged and the cursor is returned as it stands,
     * possibly null.
     */
    public Cursor loadUndo(String key) {
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            if (readableDatabase != null &&
                    (cursor = readableDatabase.query(true, "undo", null, "undo_key=?", new String[]{key}, null, null, null, null)) != null) {
                cursor.moveToFirst();
            }
        } catch (Exception | Error e) {
            Logger.error("DbAdapter", "LoadUndo()", e);
        }

        return cursor;
    }

    public void saveUndo(String key, ArrayList arrayList, int undoRedealCount, int undoPointer) {
        new Thread(new UndoSaveTask(this, arrayList, key, undoRedealCount, undoPointer)).start();
    }

    /**
     * History keeps a single row under the fixed key "current", which HistorySaveTask writes.
     */
    public Cursor loadHistory() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = null;
        if (readableDatabase != null &&
                (cursor = readableDatabase.query(true, "history", null, "history_key=?", new String[]{"current"}, null, null, null, null)) != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public void saveHistory(int difficulty, boolean paidForSolution, int[] played) {
        new Thread(new HistorySaveTask(this, difficulty, paidForSolution, played)).start();
    }

    /**
     * Strips the brackets and splits on commas, so "[3, 17, 0]" gives {3, 17, 0}. For "[]" the
     * split yields one empty string and Integer.parseInt throws NumberFormatException.
     */
    public static int[] parseIntArray(String str) {
        String[] split = str.replace("[", "").replace("]", "").split(",");
        int[] result = new int[split.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(split[i].trim());
        }

        return result;
    }

    public static int[] getIntArray(Cursor cursor, String str) {
        return parseIntArray(cursor.getString(cursor.getColumnIndex(str)));
    }

    public static int getInt(Cursor cursor, String str) {
        return cursor.getInt(cursor.getColumnIndex(str));
    }

    /**
     * Only 1 counts as true, which matches the 1 or 0 that the save tasks write.
     */
    public static boolean getBoolean(Cursor cursor, String str) {
        return getInt(cursor, str) == 1;
    }

    /**
     * Being synchronized, this waits for any insertOrUpdate already running on a save thread
     * before closing.
     */
    public synchronized void closeDb() {
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            if (readableDatabase != null && readableDatabase.isOpen()) {
                readableDatabase.close();
            }
        } catch (Exception | Error e) {
            Logger.error("DbAdapter", "closeDB()", e);
        }
    }
}
