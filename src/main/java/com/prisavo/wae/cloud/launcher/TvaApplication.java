/*
 * Adds a launcher-started flag to WaeApplication, and a static helper that starts a logcat process
 * writing to a file named by the time.
 */
package com.prisavo.wae.cloud.launcher;

import android.util.Log;

import com.prisavo.wae.WaeApplication;

import java.io.File;
import java.io.IOException;

/**
 * Application of the launcher apps: a WaeApplication that also records whether the launcher
 * activity has been created.
 */
public class TvaApplication extends WaeApplication {
    public boolean isLuncherStarted = false;

    /**
     * Starts logcat writing into dir/logcat_<time>.txt from now on. A failure is only logged.
     */
    public static void saveLogcat(String dir) {
        String file = new File(dir, "logcat_" + System.currentTimeMillis() + ".txt").getAbsolutePath();
        try {
            // The process keeps running and its handle is not kept, so it logs until it exits by
            // itself. Each call starts another file, such as logcat_<millis>.txt.
            Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", file});
            Log.d("WAE", "saveLogcat to " + file);
        } catch (IOException e) {
            Log.w("WAE", "saveLogcat failed: " + e.getLocalizedMessage());
        }
    }
}
