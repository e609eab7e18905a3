/*
 * Lists the folder above getFilesDir and recursively deletes every entry except lib. It then
 * deletes the external cache folder itself.
 */
package com.prisavo.wae.cloud.launcher.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Wipes the app's own data, as "clear data" does: everything in its data folder (caches,
 * databases, shared prefs, files, downloaded packages) except the native lib folder, and its
 * external cache.
 */
public class DataCleanManager {
    public static void cleanApplicationData(Context context) {
        File dataDir = context.getFilesDir().getParentFile();
        Log.d("TvLauncher", "cleanApplicationData " + dataDir);
        File[] files = dataDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().equals("lib"))
                    delete(f);
            }
        }
        File ext = context.getExternalCacheDir();
        if (ext != null)
            delete(ext);
    }

    /**
     * Depth first, since File.delete removes only empty folders. A plain file has no listing, so
     * it is deleted at once; failed deletes are ignored.
     */
    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files)
                delete(c);
        }
        f.delete();
    }
}
