// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.source.MediaSource. The stand-in player drives a source
// through these calls on its loader thread.
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Sources here are driven by blocking open, continueLoading and close calls, while ExoPlayer's
 * MediaSource is prepared through prepareSource and createPeriod callbacks.
 */
public interface MediaSource {
    /** Opens the media; returns its duration in ms, or C.TIME_UNSET where that can't be known without decoding. */
    long open() throws IOException;

    /** Loads the next piece of the media, decoding nothing; false once all of it is loaded. */
    boolean continueLoading() throws IOException;

    /** The tracks open() found, one group of one format each. */
    TrackGroupArray getTrackGroups();

    void close();
}
