// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.PlaybackParameters.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;
    /** Kept for the caller only: the stand-in player decodes no audio to shift. */
    public final float pitch;

    public PlaybackParameters(float speed) {
        this(speed, 1f);
    }

    /**
     * Does not check that speed and pitch are positive, while ExoPlayer's constructor rejects zero
     * or less.
     */
    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
