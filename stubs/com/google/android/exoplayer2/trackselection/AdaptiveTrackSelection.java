// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection (its Factory only).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        public Factory() {
        }

        /**
         * The meter is ignored here, while ExoPlayer's factory reads its bitrate estimates.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
