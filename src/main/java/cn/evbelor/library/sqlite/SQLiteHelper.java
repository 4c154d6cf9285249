/*
 * Opens evbelor.db at version 1 with a single task table; deleteTask empties that table whatever
 * it holds.
 */
package cn.evbelor.library.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库: the saved task, the file being printed and how many bytes of it were sent, so that a
 * print can be resumed.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "evbelor.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_TASK = "task";

    public SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // send has no default, so a row inserted with only path, as the stop test does, holds null
        // there.
        db.execSQL("CREATE TABLE " + TABLE_TASK + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, send INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so a saved task does not survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
        onCreate(db);
    }

    /**
     * Deletes the saved task.
     */
    public void deleteTask() {
        getWritableDatabase().delete(TABLE_TASK, null, null);
    }
}
