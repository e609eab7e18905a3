// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.source.ExtractorMediaSource: a progressive source that
// reads its media through a DataSource to the end, decoding nothing. Only the duration and tracks of an MP4 whose moov
// box comes first are read from the head.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The argument is ignored here, while ExoPlayer's factory uses it to choose the
         * extractors.
         */
        public Factory setExtractorsFactory(DefaultExtractorsFactory extractorsFactory) {
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, null, null, null);
        }
    }

    private static final int HEAD_SIZE = 64 * 1024;
    private static final int FTYP = 0x66747970, MOOV = 0x6d6f6f76, MVHD = 0x6d766864;
    private static final int TRAK = 0x7472616b, MDIA = 0x6d646961, MDHD = 0x6d646864, HDLR = 0x68646c72;
    private static final int SOUN = 0x736f756e, VIDE = 0x76696465, TEXT = 0x74657874, SBTL = 0x7362746c, SUBT = 0x73756274;

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final byte[] buffer = new byte[HEAD_SIZE];
    private DataSource dataSource;
    private boolean loaded;
    private TrackGroupArray trackGroups;

    /**
     * Ignores the extractors factory, the handler and the listener, while ExoPlayer's deprecated
     * constructor reports load errors to eventListener on eventHandler.
     */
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
        List<TrackGroup> groups = new ArrayList<>();
        long durationMs = readMp4Head(ByteBuffer.wrap(buffer, 0, length), groups);
        trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        return durationMs;
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public boolean continueLoading() throws IOException {
        // Later data is read over the buffer and dropped, while ExoPlayer's extractors turn it
        // into samples for the renderers.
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

    /**
     * Walks the top-level boxes, and those inside moov, trak and mdia. Returns the mvhd box's duration over its
     * timescale; adds a group for each trak whose hdlr names sound, video or text, in the language of its mdhd.
     */
    private static long readMp4Head(ByteBuffer head, List<TrackGroup> groups) {
        long durationMs = C.TIME_UNSET;
        String language = null;
        try {
            // Input that is not MP4 still opens here, with unknown duration and no tracks.
            // ExoPlayer fails with UnrecognizedInputFormatException when none of its extractors
            // recognizes the input.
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
                int body = at + header;
                if (type == MOOV || type == TRAK || type == MDIA) {
                    position += header;
                    continue;
                } else if (type == MVHD) {
                    boolean v1 = head.get(body) == 1;
                    long timescale = head.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                    long duration = v1 ? head.getLong(body + 24) : head.getInt(body + 16) & 0xffffffffL;
                    durationMs = timescale == 0 ? C.TIME_UNSET : duration * 1000 / timescale;
                } else if (type == MDHD) {
                    // ISO 639-2/T: three letters of five bits each, less 0x60.
                    int packed = head.getShort(body + (head.get(body) == 1 ? 32 : 20));
                    char[] code = new char[3];
                    for (int i = 0; i < 3; i++) code[i] = (char) ((packed >> (10 - 5 * i) & 31) + 0x60);
                    language = new String(code);
                } else if (type == HDLR) {
                    int handler = head.getInt(body + 8);
                    String mime = handler == SOUN ? "audio/mp4" : handler == VIDE ? "video/mp4"
                            : handler == TEXT || handler == SBTL || handler == SUBT ? "application/mp4" : null;
                    if (mime != null) groups.add(new TrackGroup(new Format(null, mime, language)));
                }
                if (size < header) {
                    break;
                } else {
                    position += size;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // The box lies past the head that was read.
        }
        return durationMs;
    }
}
