// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory: its sources read
// file URIs (and bare paths) from disk and pass every other URI to the base factory's source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener, DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new DefaultHttpDataSourceFactory(userAgent));
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource current;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                String scheme = dataSpec.uri.getScheme();
                // Only a missing or file scheme reads from disk here, and every other scheme goes
                // to the base factory, while ExoPlayer's DefaultDataSource serves asset, content,
                // udp and similar schemes itself.
                current = scheme == null || "file".equals(scheme)
                        ? new FileDataSource() : baseDataSourceFactory.createDataSource();
                return current.open(dataSpec);
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return current.read(buffer, offset, readLength);
            }

            @Override
            public Uri getUri() {
                return current == null ? null : current.getUri();
            }

            @Override
            public void close() throws IOException {
                try {
                    if (current != null) current.close();
                } finally {
                    current = null;
                }
            }
        };
    }
}
