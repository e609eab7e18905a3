/*
 * Lazily builds one shared sender whose Instrumentation turns each key code into a synchronous
 * down/up pair. Each postKeyEvent call starts its own thread, so keys from one call keep their
 * order but keys from two calls may interleave.
 */
package com.prisavo.wae;

import android.app.Instrumentation;
import android.util.Log;

/** Injects key presses into the focused window, as if from the remote (e.g. a fling turned into a D-pad key). */
public class WaeEventSender {
    private static WaeEventSender sender = null;
    private final Instrumentation instrumentation = new Instrumentation();

    public static synchronized WaeEventSender getEventSender() {
        if (sender == null) sender = new WaeEventSender();
        return sender;
    }

    /** Sends a down/up pair for each key, in order, from a new thread (injection must not run on the UI thread). */
    public void postKeyEvent(final int[] keyCodes) {
        new Thread() {
            @Override
            public void run() {
                for (int keyCode : keyCodes) {
                    try {
                        instrumentation.sendKeyDownUpSync(keyCode);
                    } catch (Exception e) {
                        // A failed key is logged and skipped; the rest of the array is still sent.
                        Log.d("WaeEventSender", "send key " + keyCode + " failed: " + e.getLocalizedMessage());
                    }
                }
            }
        }.start();
    }
}
