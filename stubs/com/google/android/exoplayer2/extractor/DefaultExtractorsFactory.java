// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.extractor.DefaultExtractorsFactory. The stand-in sources
// extract nothing but an MP4 duration, so there is nothing to configure.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
