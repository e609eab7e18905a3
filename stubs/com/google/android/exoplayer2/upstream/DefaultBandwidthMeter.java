// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (a type only: nothing in
// the stand-in reads a bitrate estimate).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
    public DefaultBandwidthMeter() {
    }
}
