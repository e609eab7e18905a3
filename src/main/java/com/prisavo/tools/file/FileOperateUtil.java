/*
 * Keeps a per-application singleton that knows the app's private files folder and copies bundled
 * assets into it. The native subfolder is created when the singleton is first built, so
 * getRootNativePath can be used at once. moveSpecificAssetsFiles2Data extracts one asset per call
 * and keeps the asset's relative path.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's data folders on internal flash: the data root is getFilesDir(), native executables
 * live in <data root>/native (internal storage, since /sdcard is mounted noexec).
 */
public class FileOperateUtil {
    private static final String TAG = "FileOperateUtil";
    private static FileOperateUtil instance;
    private final Context context;
    private final File rootNative;

    private FileOperateUtil(Context app) {
        context = app;
        rootNative = new File(app.getFilesDir(), "native");
        // The result of mkdirs is not checked; it returns false also when the folder already
        // exists.
        rootNative.mkdirs();
    }

    /** One instance per application; the first call creates the native folder. */
    public static synchronized FileOperateUtil getFileOperateUtil(Context context) {
        Context app = context.getApplicationContext();
        // A new application context gets a new instance and a new mkdirs call.
        if (instance == null || instance.context != app) {
            instance = new FileOperateUtil(app);
        }
        return instance;
    }

    public String getRootNativePath() {
        return rootNative.getAbsolutePath();
    }

    /**
     * Copies the asset assetPath to the same relative path under the data root (e.g. "native/getmac"
     * becomes <root native path>/getmac). An existing file is kept unless overwrite is set.
     */
    public void moveSpecificAssetsFiles2Data(boolean overwrite, String assetPath) {
        File out = new File(context.getFilesDir(), assetPath);
        // Without overwrite, any existing file is kept whatever its content, so a changed asset
        // reaches disk only with overwrite set.
        if (out.exists() && !overwrite) {
            return;
        }
        // Creates missing folders, e.g. files/native for "native/getmac".
        out.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath); OutputStream os = new FileOutputStream(out)) {
            // Copies only the bytes; the file keeps the mode it was created with.
            IOUtils.copy(in, os);
        } catch (IOException e) {
            // A missing asset lands here, and no output file is created, because open fails before
            // the output stream is built.
            Log.w(TAG, "moveSpecificAssetsFiles2Data " + assetPath + " failed: " + e);
        }
    }
}
