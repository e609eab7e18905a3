// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.DefaultLoadControl: the buffering rule subclasses extend.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
    /** Media buffered ahead beyond which loading pauses. */
    private static final long MAX_BUFFER_US = 50_000_000L;

    public DefaultLoadControl() {
    }

    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        // playbackSpeed is ignored here, while ExoPlayer's version scales its minimum buffer by
        // the speed.
        return bufferedDurationUs < MAX_BUFFER_US;
    }
}
