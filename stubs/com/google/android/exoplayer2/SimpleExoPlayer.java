// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.SimpleExoPlayer: a plain player that decodes nothing.
// prepare() opens and loads the source on a loader thread; state changes, errors and the end of media reach the
// listeners on the Looper the player was built on. The position advances with the clock while READY and playing.
// At READY the track selector is given the source's tracks.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            // Builds the player with no track selector, so tracks are never reported; ExoPlayer's
            // Builder supplies a DefaultTrackSelector.
            return new SimpleExoPlayer(null);
        }
    }

    private final Handler handler;
    private final TrackSelector trackSelector;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float speed = 1f;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long positionAtMs;
    /** Bumped by prepare, stop, errors and release; a loader whose id is no longer current stops and is ignored. */
    private volatile int loadId;

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            update(playWhenReady, STATE_ENDED);
        }
    };

    SimpleExoPlayer(TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Nothing is decoded, so no video sizes, frames or cues are ever reported and nothing is drawn. */
    public void addVideoListener(VideoListener listener) {
    }

    public void addTextOutput(TextOutput output) {
    }

    public void setVideoSurfaceView(SurfaceView view) {
    }

    public void prepare(final MediaSource source) {
        final int id = ++loadId;
        sync();
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        update(playWhenReady, STATE_BUFFERING);
        if (trackSelector != null) trackSelector.selectTracks(null);
        new Thread("ExoPlayer:Loader") {
            @Override
            public void run() {
                try {
                    final long duration = source.open();
                    final TrackGroupArray groups = source.getTrackGroups();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (id != loadId) return;
                            durationMs = duration;
                            if (trackSelector != null) trackSelector.selectTracks(groups);
                            update(playWhenReady, STATE_READY);
                        }
                    });
                    while (id == loadId && source.continueLoading()) {
                    }
                } catch (final IOException | RuntimeException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (id == loadId) fail(e);
                        }
                    });
                } finally {
                    if (source != null) source.close();
                }
            }
        }.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    /** Keeps the position and duration; the player can be prepared again. */
    public void stop() {
        loadId++;
        update(playWhenReady, STATE_IDLE);
    }

    /** While READY or ENDED a seek rebuffers: BUFFERING, then READY. */
    public void seekTo(long positionMs) {
        sync();
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        if (state != STATE_READY && state != STATE_ENDED) return;
        update(playWhenReady, STATE_BUFFERING);
        final int id = loadId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id == loadId && state == STATE_BUFFERING) update(playWhenReady, STATE_READY);
            }
        });
    }

    /** Milliseconds, or C.TIME_UNSET while the source's duration is not known. */
    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (isPlaying()) position += (long) ((SystemClock.elapsedRealtime() - positionAtMs) * speed);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /**
     * Pitch is ignored and no listener hears of the change, while ExoPlayer reports it through
     * onPlaybackParametersChanged.
     */
    public void setPlaybackParameters(PlaybackParameters parameters) {
        sync();
        speed = parameters.speed;
        scheduleEnd();
    }

    public void release() {
        loadId++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = STATE_IDLE;
    }

    private void fail(Throwable cause) {
        loadId++;
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (Player.EventListener l : listeners) l.onPlayerError(error);
        update(playWhenReady, STATE_IDLE);
    }

    /** Freezes the clock-driven position into positionMs, from now on. */
    private void sync() {
        positionMs = getCurrentPosition();
        positionAtMs = SystemClock.elapsedRealtime();
    }

    private void update(boolean playWhenReady, int state) {
        if (playWhenReady == this.playWhenReady && state == this.state) return;
        sync();
        this.playWhenReady = playWhenReady;
        this.state = state;
        scheduleEnd();
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(ended);
        if (isPlaying() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(ended, (long) ((durationMs - positionMs) / speed));
        }
    }
}
