// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.cache.CacheDataSink: writes what a
// CacheDataSource reads from upstream into its cache. Unlike the library, which splits large data into several cache
// files, this stand-in keeps resources whole and leaves out any larger than maxCacheFileSize.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheDataSink {
    private final SimpleCache cache;
    private final long maxCacheFileSize;
    private String key;
    private File file;
    private OutputStream out;
    private long written;

    public CacheDataSink(SimpleCache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }

    /**
     * Opening is package-private and takes a cache key here, while ExoPlayer's sink is a public
     * DataSink opened from a DataSpec.
     */
    void open(String key) throws IOException {
        this.key = key;
        written = 0;
        file = cache.startFile();
        out = new FileOutputStream(file);
    }

    void write(byte[] buffer, int offset, int length) throws IOException {
        if (out == null) return;
        written += length;
        if (written > maxCacheFileSize) {
            discard();
            return;
        }
        out.write(buffer, offset, length);
    }

    /** The whole resource was written: it enters the cache. */
    void commit() throws IOException {
        if (out == null) return;
        out.close();
        out = null;
        cache.commit(key, file);
    }

    /** Drops what was written unless it was committed. */
    void discard() throws IOException {
        if (out == null) return;
        out.close();
        out = null;
        file.delete();
    }
}
