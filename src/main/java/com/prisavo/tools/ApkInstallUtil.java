package com.prisavo.tools;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Silent install and uninstall through the "pm" shell command, which needs a system app or root.
 */
public class ApkInstallUtil {
    private static final String TAG = "ApkInstallUtil";

    /** pm install [-r] apkFilePath; true when pm reports Success within timeout seconds. */
    public static boolean installApkSilence(Context context, String apkFilePath, long timeout, boolean replace) {
        return replace ? pm(timeout, "pm", "install", "-r", apkFilePath) : pm(timeout, "pm", "install", apkFilePath);
    }

    /** pm uninstall packageName; true when pm reports Success within timeout seconds. */
    public static boolean uninstallApkSilence(Context context, String packageName, long timeout) {
        return pm(timeout, "pm", "uninstall", packageName);
    }

    private static boolean pm(long timeout, String... cmd) {
        Process process = null;
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                Log.w(TAG, Arrays.toString(cmd) + " timed out after " + timeout + " s");
                return false;
            }
            String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            Log.d(TAG, Arrays.toString(cmd) + " -> " + out.trim());
            return process.exitValue() == 0 && out.contains("Success");
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, Arrays.toString(cmd) + " failed: " + e);
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
