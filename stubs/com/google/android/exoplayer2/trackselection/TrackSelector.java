// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.trackselection.TrackSelector.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {
    /** The player's call with its prepared source's tracks, or null while a new source is being prepared. */
    public abstract void selectTracks(TrackGroupArray trackGroups);
}
