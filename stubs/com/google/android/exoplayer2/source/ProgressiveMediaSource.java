// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.source.ProgressiveMediaSource: loads as the stand-in
// ExtractorMediaSource does.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ProgressiveMediaSource implements MediaSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(new ExtractorMediaSource(uri, dataSourceFactory, null, null, null));
        }
    }

    private final ExtractorMediaSource source;

    private ProgressiveMediaSource(ExtractorMediaSource source) {
        this.source = source;
    }

    @Override
    public long open() throws IOException {
        return source.open();
    }

    @Override
    public boolean continueLoading() throws IOException {
        return source.continueLoading();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return source.getTrackGroups();
    }

    @Override
    public void close() {
        source.close();
    }
}
