// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.trackselection.DefaultTrackSelector. Selection overrides
// are kept, by renderer and track groups, and read back; the stand-in player decodes nothing, so they change no output.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultTrackSelector extends MappingTrackSelector {
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class Parameters {
        private final Map<List<Object>, SelectionOverride> overrides;

        Parameters(Map<List<Object>, SelectionOverride> overrides) {
            this.overrides = new HashMap<>(overrides);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            return overrides.get(Arrays.<Object>asList(rendererIndex, groups));
        }
    }

    public static final class ParametersBuilder {
        private final Map<List<Object>, SelectionOverride> overrides;

        ParametersBuilder(Parameters parameters) {
            overrides = new HashMap<>(parameters.overrides);
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            // The key holds the TrackGroupArray itself, and that class has no equals here, so only
            // the same instance finds the override again, while ExoPlayer matches equal groups.
            overrides.put(Arrays.<Object>asList(rendererIndex, groups), override);
            return this;
        }
    }

    private Parameters parameters = new Parameters(new HashMap<List<Object>, SelectionOverride>());

    /**
     * The factory is ignored here, while ExoPlayer uses it to build adaptive selections.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public void setParameters(ParametersBuilder builder) {
        // Nothing is reselected here, while ExoPlayer invalidates the selection so the player
        // picks tracks again.
        parameters = new Parameters(builder.overrides);
    }
}
