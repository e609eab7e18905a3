/*
 * Installs or removes packages through the platform installer and blocks the caller until a result
 * arrives or the timeout passes. Both methods start a HandlerThread, so the installer's callback
 * or broadcast can arrive while the calling thread waits on a CountDownLatch. The install path
 * listens through a PackageInstaller.SessionCallback; the uninstall path listens through a
 * receiver registered for a package-specific action. statusSender builds the IntentSender that
 * commit and uninstall require.
 */
package com.prisavo.tools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Silent install and uninstall through the platform's PackageInstaller (needs INSTALL_PACKAGES /
 * DELETE_PACKAGES, i.e. a system app; otherwise the installer asks the user and the call times out).
 */
public class ApkInstallUtil {
    private static final String TAG = "ApkInstallUtil";

    /**
     * Writes the apk into an installer session and commits it; true when the session finished
     * successfully within timeout seconds. replace: an installed version is replaced (sessions always do).
     */
    public static boolean installApkSilence(Context context, String apkFilePath, long timeout, boolean replace) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        File apk = new File(apkFilePath);
        int id = -1;
        // Callbacks are delivered on this thread's looper; if they used the caller's looper, the
        // await below would block it and onFinished could never run.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        try {
            // id stays -1 until the session exists, which tells the catch whether there is a
            // session to abandon.
            id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            // A final copy for the anonymous callback, which hears about every session of this
            // installer and must pick out its own.
            final int sessionId = id;
            // A one-element array, so the callback can hand its result back to the waiting thread.
            final boolean[] success = new boolean[1];
            final CountDownLatch done = new CountDownLatch(1);
            PackageInstaller.SessionCallback callback = new PackageInstaller.SessionCallback() {
                public void onCreated(int sid) {}
                public void onBadgingChanged(int sid) {}
                public void onActiveChanged(int sid, boolean active) {}
                public void onProgressChanged(int sid, float progress) {}
                public void onFinished(int sid, boolean ok) {
                    if (sid == sessionId) {
                        success[0] = ok;
                        done.countDown();
                    }
                }
            };
            // Registered before commit, so onFinished cannot fire before anyone listens.
            installer.registerSessionCallback(callback, new Handler(thread.getLooper()));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // The length tells the installer how many bytes to expect.
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    IOUtils.copy(in, out);
                    // Flushes the written bytes to storage before commit.
                    session.fsync(out);
                }
                // The result is read from the session callback, not from this broadcast.
                session.commit(statusSender(context, context.getPackageName() + ".INSTALL_STATUS"));
            }
            // A timeout returns false even if the install succeeds later.
            boolean finished = done.await(timeout, TimeUnit.SECONDS);
            installer.unregisterSessionCallback(callback);
            Log.d(TAG, "install " + apkFilePath + (finished ? " -> " + success[0] : " timed out after " + timeout + " s"));
            return finished && success[0];
        } catch (IOException | InterruptedException | RuntimeException e) {
            Log.w(TAG, "install " + apkFilePath + " failed: " + e);
            if (id >= 0) {
                // A session created before the failure is abandoned, so its written data is not
                // kept.
                installer.abandonSession(id);
            }
            return false;
        } finally {
            // quitSafely lets callbacks that are already queued finish before the thread ends.
            thread.quitSafely();
        }
    }

    /** Asks the installer to remove packageName; true when it reports success within timeout seconds. */
    public static boolean uninstallApkSilence(Context context, String packageName, long timeout) {
        // The package name in the action keeps the status broadcasts of concurrent uninstalls
        // apart.
        final String action = context.getPackageName() + ".UNINSTALL_STATUS." + packageName;
        // Starts as failure, so a broadcast without EXTRA_STATUS counts as a failure.
        final int[] status = {PackageInstaller.STATUS_FAILURE};
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                status[0] = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                done.countDown();
            }
        };
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // Registered before uninstall is called, so the status broadcast cannot be missed; it is
        // delivered on the handler thread while this thread waits.
        context.registerReceiver(receiver, new IntentFilter(action), null, new Handler(thread.getLooper()));
        try {
            context.getPackageManager().getPackageInstaller().uninstall(packageName, statusSender(context, action));
            boolean finished = done.await(timeout, TimeUnit.SECONDS);
            Log.d(TAG, "uninstall " + packageName + (finished ? " -> status " + status[0] : " timed out after " + timeout + " s"));
            // Only STATUS_SUCCESS counts; for example, STATUS_PENDING_USER_ACTION, sent when the
            // user must confirm, returns false at once.
            return finished && status[0] == PackageInstaller.STATUS_SUCCESS;
        } catch (InterruptedException | RuntimeException e) {
            Log.w(TAG, "uninstall " + packageName + " failed: " + e);
            return false;
        } finally {
            // Unregistered in every case, including after a timeout.
            context.unregisterReceiver(receiver);
            thread.quitSafely();
        }
    }

    private static IntentSender statusSender(Context context, String action) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // The action's hash as the request code keeps PendingIntents of different actions apart.
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with this intent, and FLAG_MUTABLE
        // lets the installer add its status extras.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }
}
