// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.trackselection.DefaultTrackSelector. The stand-in player
// offers no tracks, so there is nothing a selection override could select: overrides are accepted and have no effect.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector extends MappingTrackSelector {
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class ParametersBuilder {
        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            return this;
        }
    }

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder();
    }

    public void setParameters(ParametersBuilder builder) {
    }
}
