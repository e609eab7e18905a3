// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.Player: the playback states and the listener.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Has only two callbacks, while ExoPlayer's listener also reports timeline, track, loading and
     * seek changes.
     */
    interface EventListener {
        /** Called when the playback state or playWhenReady changes. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        /** Called when the source cannot be opened or loaded; the player is then IDLE. */
        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
