// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.trackselection.MappingTrackSelector.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public abstract class MappingTrackSelector extends TrackSelector {
    /** Which track groups each renderer (by type) was offered. */
    public static final class MappedTrackInfo {
        private final int[] rendererTypes;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] trackGroups) {
            this.rendererTypes = rendererTypes;
            this.trackGroups = trackGroups;
        }

        public int getRendererCount() {
            return rendererTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    /** The renderers, in the order the player has them. */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private MappedTrackInfo mappedTrackInfo;

    /** Each group goes to the renderer of its format's MIME kind: audio/, video/, else text. */
    @Override
    public final void selectTracks(TrackGroupArray trackGroups) {
        if (trackGroups == null) {
            mappedTrackInfo = null;
            return;
        }
        TrackGroupArray[] mapped = new TrackGroupArray[RENDERER_TYPES.length];
        for (int r = 0; r < mapped.length; r++) {
            List<TrackGroup> groups = new ArrayList<>();
            for (int g = 0; g < trackGroups.length; g++) {
                String mime = trackGroups.get(g).getFormat(0).sampleMimeType;
                // Groups are routed here by the MIME prefix of their first format alone, while
                // ExoPlayer asks each renderer's capabilities which groups it supports.
                int type = mime.startsWith("audio/") ? C.TRACK_TYPE_AUDIO
                        : mime.startsWith("video/") ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_TEXT;
                if (type == RENDERER_TYPES[r]) groups.add(trackGroups.get(g));
            }
            mapped[r] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        }
        mappedTrackInfo = new MappedTrackInfo(RENDERER_TYPES, mapped);
    }

    /** Null until the player's source is prepared. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return mappedTrackInfo;
    }
}
