/*
 * Stores named string settings that must survive restarts by mapping DataParams objects onto a
 * KeyValueTable whose key column is "name" and whose value column is "value". One DAO is kept per
 * application context and handed out by getGlobalDataParamsDAO. Every other method goes straight
 * to the table, so each call is a synchronous SQLite access.
 */
package com.prisavo.db.dao;

import android.content.Context;
import android.net.Uri;

import com.prisavo.db.domain.DataParams;

import java.util.List;

/**
 * Table "GlobalDataParams": name -> value pairs kept across runs (e.g. "mainhosturl", cached HTTP bodies).
 */
public class GlobalDataParamsDAO {
    private static GlobalDataParamsDAO instance;
    private final KeyValueTable table;

    private GlobalDataParamsDAO(Context app) {
        table = new KeyValueTable(app, "GlobalDataParams", "name", "value");
    }

    /** One DAO per application; never null. */
    public static synchronized GlobalDataParamsDAO getGlobalDataParamsDAO(Context context) {
        Context app = context.getApplicationContext();
        // Contexts are compared by identity: a different application context gets a new DAO with
        // its own table helper.
        if (instance == null || instance.table.context != app) {
            instance = new GlobalDataParamsDAO(app);
        }
        return instance;
    }

    /** Returns the row of name, or null when there is none. */
    public DataParams find(String name) {
        String value = table.get(name);
        // Each call builds a fresh DataParams, so editing it changes nothing until it is passed to
        // save.
        return value == null ? null : new DataParams(name, value);
    }

    /** Saves (inserts or replaces) the row; returns its Uri, or null. */
    public Uri save(DataParams params) {
        return table.put(params.name, params.value);
    }

    /**
     * All rows are saved in one transaction, and the result counts the rows that were stored; an
     * empty list gives 0.
     */
    public int save(List<DataParams> list) {
        String[][] pairs = new String[list.size()][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new String[]{list.get(i).name, list.get(i).value};
        }
        return table.putAll(pairs);
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 because names are unique.
     */
    public int delete(String name) {
        return table.delete(name);
    }

    public int deleteAll() {
        return table.deleteAll();
    }
}
