// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.source.TrackGroupArray.
package com.google.android.exoplayer2.source;

/**
 * Without an equals override, arrays compare by identity here, while ExoPlayer's compares their
 * groups.
 */
public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }
}
