// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.source.ExtractorMediaSource: a progressive source that
// reads its media through a DataSource to the end, decoding nothing. Only the duration of an MP4 whose moov box comes
// first is read from the head.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorsFactory(DefaultExtractorsFactory extractorsFactory) {
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, null, null, null);
        }
    }

    private static final int HEAD_SIZE = 64 * 1024;
    private static final int FTYP = 0x66747970, MOOV = 0x6d6f6f76, MVHD = 0x6d766864;

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final byte[] buffer = new byte[HEAD_SIZE];
    private DataSource dataSource;
    private boolean loaded;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long open() throws IOException {
        dataSource = dataSourceFactory.createDataSource();
        dataSource.open(new DataSpec(uri));
        int length = 0;
        int read = 0;
        while (length < HEAD_SIZE && (read = dataSource.read(buffer, length, HEAD_SIZE - length)) != -1) length += read;
        loaded = read == -1;
        return mp4DurationMs(ByteBuffer.wrap(buffer, 0, length));
    }

    @Override
    public boolean continueLoading() throws IOException {
        if (!loaded) loaded = dataSource.read(buffer, 0, HEAD_SIZE) == -1;
        return !loaded;
    }

    @Override
    public void close() {
        try {
            if (dataSource != null) dataSource.close();
        } catch (IOException ignored) {
        }
        dataSource = null;
    }

    /** Walks the top-level boxes, and those inside moov, to the mvhd box: its duration over its timescale. */
    private static long mp4DurationMs(ByteBuffer head) {
        try {
            if (head.getInt(4) != FTYP) return C.TIME_UNSET;
            long position = 0;
            while (position + 8 <= head.limit()) {
                int at = (int) position;
                long size = head.getInt(at) & 0xffffffffL;
                int type = head.getInt(at + 4);
                int header = 8;
                if (size == 1) {
                    size = head.getLong(at + 8);
                    header = 16;
                }
                if (type == MOOV) {
                    position += header;
                } else if (type == MVHD) {
                    int body = at + header;
                    boolean v1 = head.get(body) == 1;
                    long timescale = head.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                    long duration = v1 ? head.getLong(body + 24) : head.getInt(body + 16) & 0xffffffffL;
                    return timescale == 0 ? C.TIME_UNSET : duration * 1000 / timescale;
                } else if (size < header) {
                    break;
                } else {
                    position += size;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // The box lies past the head that was read.
        }
        return C.TIME_UNSET;
    }
}
