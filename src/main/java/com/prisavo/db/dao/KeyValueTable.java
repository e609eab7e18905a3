/*
 * Wraps one SQLite table of unique string keys and string values, with each table in its own
 * database file, so the DAOs share code but not files. The database opens lazily on the first get,
 * put, delete or count call, and onCreate builds the table only when the file is new. put is the
 * single write path, and putAll reuses it inside a transaction, so batch saves and single saves
 * behave alike.
 */
package com.prisavo.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * One key/value table in its own app-private SQLite database (file "<table>.db"), the store of the
 * Global*DAO classes. The key column is unique, so put() replaces the row of an existing key.
 */
class KeyValueTable extends SQLiteOpenHelper {
    /**
     * The application context; the DAOs compare it to decide whether a cached instance can be
     * reused.
     */
    final Context context;
    private final String table, keyColumn, valueColumn;
    private final Uri tableUri;

    KeyValueTable(Context context, String table, String keyColumn, String valueColumn) {
        // Version 1 with no upgrade steps, so the schema is created once and never migrated.
        super(context, table + ".db", null, 1);
        this.context = context;
        this.table = table;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        // Only names the saved row; no content provider serves it.
        tableUri = Uri.parse("content://" + context.getPackageName() + ".db/" + table);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + keyColumn + " TEXT NOT NULL UNIQUE, " + valueColumn + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    String get(String key) {
        // The key is passed as a bound argument, so every character in it is matched literally.
        Cursor c = getReadableDatabase().query(table, new String[]{valueColumn}, keyColumn + "=?",
                new String[]{key}, null, null, null);
        try {
            // At most one row can match, because the key column is unique.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Inserts or replaces the row of key; returns its Uri, or null when SQLite refused it. */
    Uri put(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(keyColumn, key);
        cv.put(valueColumn, value);
        // REPLACE deletes the row holding the same key and inserts a new one, so the key gets a
        // new _id. In a fresh table, a first put of a key returns .../1 and a second put of that
        // key returns .../2.
        long id = getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // A negative id marks an insert that failed.
        return id < 0 ? null : ContentUris.withAppendedId(tableUri, id);
    }

    /** put() for each pair in one transaction; returns how many rows were saved. */
    int putAll(String[][] pairs) {
        // put fetches the same database object, so its inserts run inside this transaction.
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (String[] kv : pairs) {
                if (put(kv[0], kv[1]) != null) {
                    count++;
                }
            }
            // The transaction is marked successful only after every pair was tried; an exception
            // in the loop rolls all of them back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    int delete(String key) {
        return getWritableDatabase().delete(table, keyColumn + "=?", new String[]{key});
    }

    int deleteAll() {
        // "1" makes SQLite count the deleted rows.
        return getWritableDatabase().delete(table, "1", null);
    }

    long count() {
        // Runs a COUNT over the whole table.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }
}
