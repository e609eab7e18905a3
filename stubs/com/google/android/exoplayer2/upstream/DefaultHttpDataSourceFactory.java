// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory: its sources GET
// the URI with HttpURLConnection, sending the user agent.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this(userAgent, null, 8000, 8000, false);
    }

    /**
     * The listener is ignored here, while ExoPlayer reports transfers to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener) {
        this(userAgent, listener, 8000, 8000, false);
    }

    public DefaultHttpDataSourceFactory(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
            boolean allowCrossProtocolRedirects) {
        this(userAgent, null, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects);
    }

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection connection;
            private InputStream in;
            private Uri uri;

            /** Same-protocol redirects are followed by HttpURLConnection; http<->https ones only when allowed. */
            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                URL url = new URL(uri.toString());
                for (int redirects = 0; ; redirects++) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(connectTimeoutMillis);
                    connection.setReadTimeout(readTimeoutMillis);
                    connection.setRequestProperty("User-Agent", userAgent);
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // After 20 redirects, a 3xx response falls through to the response-code error
                    // here, while ExoPlayer throws NoRouteToHostException for too many redirects.
                    if (code / 100 == 3 && location != null && allowCrossProtocolRedirects && redirects < MAX_REDIRECTS) {
                        connection.disconnect();
                        url = new URL(url, location);
                        continue;
                    }
                    if (code / 100 != 2) {
                        close();
                        // A non-2xx code raises a plain IOException here, while ExoPlayer throws
                        // InvalidResponseCodeException carrying the code and headers.
                        throw new IOException("Response code: " + code);
                    }
                    in = connection.getInputStream();
                    return connection.getContentLengthLong();
                }
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return in.read(buffer, offset, readLength);
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() throws IOException {
                try {
                    if (in != null) in.close();
                } finally {
                    if (connection != null) connection.disconnect();
                    in = null;
                    connection = null;
                }
            }
        };
    }
}
