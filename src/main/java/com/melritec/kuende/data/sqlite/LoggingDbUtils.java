/*
 * Appends event rows to a logs table in the app's SQLite database. Each log call opens a fresh
 * helper, inserts one row of time, category, action, data and payload, and closes the helper in a
 * finally block, so the database handle is released even when the insert throws. The helper
 * creates the table at schema version 1.
 */
package com.melritec.kuende.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps a log of events (pushes and push errors) in a table of the app's own database.
 */
public final class LoggingDbUtils {

    public static final String DATABASE_NAME = "kuende.db";
    public static final String TABLE_LOGS = "logs";

    private LoggingDbUtils() {
    }

    /**
     * Writes one row per call.
     */
    public static synchronized void log(Context context, long time, String category, String action,
                                        String data, String payload) {
        // The application context keeps the helper from holding on to an Activity passed in as the
        // context.
        LoggingDbHelper helper = new LoggingDbHelper(context.getApplicationContext());
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("category", category);
        values.put("action", action);
        values.put("data", data);
        values.put("payload", payload);
        try {
            helper.getWritableDatabase().insert(TABLE_LOGS, null, values);
        } finally {
            helper.close();
        }
    }

    static class LoggingDbHelper extends SQLiteOpenHelper {

        LoggingDbHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The AUTOINCREMENT _id gives each new row a higher id than the last, so rows can be
            // read back in insert order.
            db.execSQL("CREATE TABLE " + TABLE_LOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "time INTEGER, category TEXT, action TEXT, data TEXT, payload TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
