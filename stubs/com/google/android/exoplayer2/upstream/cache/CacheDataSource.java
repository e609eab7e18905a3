// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.cache.CacheDataSource: serves a resource from
// the cache when it is cached whole, else reads it from upstream while the sink writes it into the cache.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;

public final class CacheDataSource implements DataSource {
    /** Cache files here are written apart and only replaced whole, so no reader ever waits: the flag changes nothing. */
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    /** After a cache read or write error, go on without the cache. */
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    /**
     * Declares no callbacks, whereas ExoPlayer's EventListener has onCachedBytesRead and
     * onCacheIgnored, and the listener passed to this stub is never called.
     */
    public interface EventListener {
    }

    private final SimpleCache cache;
    private final DataSource upstream;
    private final DataSource cacheReadDataSource;
    private final CacheDataSink cacheWriteDataSink;
    private final boolean ignoreCacheOnError;
    private DataSource current;
    private boolean writing;
    private Uri uri;

    public CacheDataSource(SimpleCache cache, DataSource upstream, DataSource cacheReadDataSource,
            CacheDataSink cacheWriteDataSink, int flags, EventListener eventListener) {
        this.cache = cache;
        this.upstream = upstream;
        this.cacheReadDataSource = cacheReadDataSource;
        this.cacheWriteDataSink = cacheWriteDataSink;
        ignoreCacheOnError = (flags & FLAG_IGNORE_CACHE_ON_ERROR) != 0;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String key = uri.toString();
        File cached = cache.get(key);
        if (cached != null) {
            try {
                current = cacheReadDataSource;
                // Drops the position and length of dataSpec, so a cached file is always read from
                // its start, while ExoPlayer serves the requested range.
                return current.open(new DataSpec(Uri.fromFile(cached)));
            } catch (IOException e) {
                if (!ignoreCacheOnError) throw e;
            }
        }
        current = upstream;
        long length = upstream.open(dataSpec);
        try {
            cacheWriteDataSink.open(key);
            writing = true;
        } catch (IOException e) {
            if (!ignoreCacheOnError) throw e;
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = current.read(buffer, offset, readLength);
        if (writing) {
            try {
                if (read == -1) cacheWriteDataSink.commit();
                else cacheWriteDataSink.write(buffer, offset, read);
            } catch (IOException e) {
                writing = false;
                cacheWriteDataSink.discard();
                if (!ignoreCacheOnError) throw e;
            }
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (writing) cacheWriteDataSink.discard();
        } finally {
            writing = false;
            if (current != null) current.close();
            current = null;
        }
    }
}
