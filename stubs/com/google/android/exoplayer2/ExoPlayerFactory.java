// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /** The stand-in player decodes nothing, so it needs no renderers or buffering rule; it tells trackSelector the tracks. */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
            TrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer(trackSelector);
    }
}
