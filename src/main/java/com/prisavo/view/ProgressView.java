/*
 * Builds a full-screen overlay with a large spinner centered in it, and hands out one such overlay
 * per context and owner class. The static map holds each overlay only through a WeakReference. So
 * getProgressView returns the same overlay while something else still holds it, and builds a fresh
 * one once it has been collected. Callers add the returned view to a layout and remove it
 * themselves.
 */
package com.prisavo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.WeakHashMap;

/** A full-screen overlay with a spinning wheel in the middle; one per activity and owner class. */
public class ProgressView extends FrameLayout {
    // Weak both ways, so a finished activity and its views can go.
    private static final WeakHashMap<Context, HashMap<Class<?>, WeakReference<View>>> views =
            new WeakHashMap<Context, HashMap<Class<?>, WeakReference<View>>>();

    private ProgressView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(new ProgressBar(context, null, android.R.attr.progressBarStyleLarge),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static View getProgressView(Context context) {
        return getProgressView(context, ProgressView.class);
    }

    /**
     * Synchronized because the map is shared static state. Owners never share an overlay: the
     * one-argument form uses ProgressView.class, so another owner class on the same context gets a
     * second view.
     */
    public static synchronized View getProgressView(Context context, Class<?> owner) {
        HashMap<Class<?>, WeakReference<View>> byOwner = views.get(context);
        if (byOwner == null) views.put(context, byOwner = new HashMap<Class<?>, WeakReference<View>>());
        WeakReference<View> ref = byOwner.get(owner);
        View view = ref == null ? null : ref.get();
        if (view == null) byOwner.put(owner, new WeakReference<View>(view = new ProgressView(context)));
        return view;
    }
}
