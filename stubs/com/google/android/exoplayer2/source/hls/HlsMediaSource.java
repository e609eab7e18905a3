// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.source.hls.HlsMediaSource: reads the playlist (the first
// variant of a master playlist, whose #EXT-X-MEDIA audio and subtitle renditions are its tracks), takes the duration of
// an ended playlist from its #EXTINF lines, then loads the listed segments once each, decoding nothing.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }

        public HlsMediaSource createMediaSource(Uri uri, Handler eventHandler, MediaSourceEventListener eventListener) {
            // The handler and listener are dropped here, while ExoPlayer registers the listener
            // for load events.
            return createMediaSource(uri);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final List<String> segments = new ArrayList<>();
    private final byte[] buffer = new byte[16 * 1024];
    private DataSource dataSource;
    private TrackGroupArray trackGroups;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long open() throws IOException {
        String playlistUri = uri.toString();
        String playlist = read(playlistUri);
        boolean variant = false;
        String variantUri = null;
        List<TrackGroup> groups = new ArrayList<>();
        for (String line : playlist.split("\n")) {
            line = line.trim();
            String type = line.startsWith("#EXT-X-MEDIA:") ? attribute(line, "TYPE") : null;
            // CLOSED-CAPTIONS renditions get no track here, while ExoPlayer exposes closed
            // captions as text tracks.
            String mime = "AUDIO".equals(type) ? "audio/mpegurl" : "SUBTITLES".equals(type) ? "text/vtt" : null;
            if (mime != null) {
                groups.add(new TrackGroup(new Format(attribute(line, "NAME"), mime, attribute(line, "LANGUAGE"))));
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                variant = true;
            } else if (variant && variantUri == null && !line.isEmpty() && !line.startsWith("#")) {
                // Only the first variant is ever loaded here, while ExoPlayer adapts among all
                // variants by bandwidth.
                variantUri = URI.create(playlistUri).resolve(line).toString();
            }
        }
        if (variantUri != null) playlist = read(playlistUri = variantUri);
        trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        long durationMs = 0;
        segments.clear();
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                durationMs += (long) (Double.parseDouble(line.substring(8).split(",")[0].trim()) * 1000);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(URI.create(playlistUri).resolve(line).toString());
            }
        }
        return playlist.contains("#EXT-X-ENDLIST") ? durationMs : C.TIME_UNSET;
    }

    @Override
    public boolean continueLoading() throws IOException {
        // A live playlist is never reloaded here, so only the segments listed at open() are
        // fetched, while ExoPlayer refreshes live playlists for new segments.
        if (segments.isEmpty()) return false;
        dataSource = dataSourceFactory.createDataSource();
        dataSource.open(new DataSpec(Uri.parse(segments.remove(0))));
        while (dataSource.read(buffer, 0, buffer.length) != -1) {
        }
        close();
        return !segments.isEmpty();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public void close() {
        try {
            if (dataSource != null) dataSource.close();
        } catch (IOException ignored) {
        }
        dataSource = null;
    }

    /** An attribute's value on a tag line, without quotes; null where the line has none. */
    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    private String read(String playlistUri) throws IOException {
        dataSource = dataSourceFactory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(Uri.parse(playlistUri)));
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) out.write(buffer, 0, read);
        } finally {
            close();
        }
        String text = out.toString("UTF-8");
        if (!text.trim().startsWith("#EXTM3U")) throw new IOException("Input does not start with the #EXTM3U header");
        return text;
    }
}
