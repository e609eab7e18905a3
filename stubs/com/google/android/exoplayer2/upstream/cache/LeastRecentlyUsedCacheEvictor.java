// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor: keeps a
// cache folder within maxBytes by deleting the files used longest ago.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class LeastRecentlyUsedCacheEvictor {
    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * Runs only from SimpleCache.commit and deletes whole files, whereas ExoPlayer's evictor
     * implements CacheEvictor and removes spans through its callbacks.
     */
    void evict(File cacheDir, final String extension) {
        File[] files = cacheDir.listFiles((dir, name) -> name.endsWith(extension));
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File f : files) total += f.length();
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
