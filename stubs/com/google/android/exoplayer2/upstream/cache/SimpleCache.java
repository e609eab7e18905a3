// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.cache.SimpleCache: one file per cached
// resource in its folder, kept whole.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SimpleCache {
    private static final String EXTENSION = ".exo";

    private final File cacheDir;
    private final LeastRecentlyUsedCacheEvictor evictor;

    /**
     * Unlike ExoPlayer's SimpleCache, a second instance on the same folder is not refused with
     * IllegalStateException.
     */
    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        cacheDir.mkdirs();
    }

    /** The cached file for key, marked as used now; null if not cached. */
    synchronized File get(String key) {
        File file = fileFor(key);
        if (!file.isFile()) return null;
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    File startFile() throws IOException {
        return File.createTempFile("cache", ".tmp", cacheDir);
    }

    synchronized void commit(String key, File written) {
        File file = fileFor(key);
        file.delete();
        if (!written.renameTo(file)) written.delete();
        evictor.evict(cacheDir, EXTENSION);
    }

    private File fileFor(String key) {
        return new File(cacheDir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + EXTENSION);
    }
}
