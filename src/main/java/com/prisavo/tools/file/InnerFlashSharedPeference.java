/*
 * Caches SharedPreferences wrappers by name and mode in a static map, so all callers asking for
 * the same pair share one editor. Changes go through the public editor and are written when a
 * caller commits it; getString reads the stored values. close empties the cache, and the next
 * request builds a new wrapper with a new editor.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Key/value store on internal flash (a SharedPreferences file). One instance per name and mode until
 * close(); its editor collects changes until commit(). The world-readable/-writable modes cannot
 * be handed to the platform (refused since Android 7), so every mode uses a private file.
 */
public class InnerFlashSharedPeference {
    private static final HashMap<String, InnerFlashSharedPeference> instances = new HashMap<String, InnerFlashSharedPeference>();
    private final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    private InnerFlashSharedPeference(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static synchronized InnerFlashSharedPeference getInnerFlashSharedPeference(Context context, String name, int mode) {
        // For example, "cfg:0" and "cfg:1" are two instances with separate editors over the same
        // private file.
        String key = name + ":" + mode;
        InnerFlashSharedPeference store = instances.get(key);
        if (store == null) {
            // The context is used only when the instance is first built.
            store = new InnerFlashSharedPeference(context, name);
            instances.put(key, store);
        }
        return store;
    }

    /** Drops the instances; edits not committed are lost. */
    public static synchronized void close() {
        instances.clear();
    }

    public String getString(String key, String defValue) {
        // Edits still pending in editor are not seen here until they are committed.
        return preferences.getString(key, defValue);
    }
}
