// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.ExoPlaybackException: wraps what failed.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /**
     * Records no error type, unlike ExoPlayer's exception.
     */
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
