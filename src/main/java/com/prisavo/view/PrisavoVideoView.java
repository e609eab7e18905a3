/*
 * Plays one video at a time in a SurfaceView and keeps the caller's intent (play, seek, loop) in
 * fields, so calls made before the player is ready take effect in onPrepared. The surface
 * callback, setVideoPath and the prepared callback all work on the same player reference under the
 * view's lock. Each player callback first checks that it belongs to the current player, so late
 * events of a replaced player are ignored. onMeasure sizes the view from the player's reported
 * video size and the chosen ScaleType.
 */
package com.prisavo.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A VideoView-like SurfaceView over one android.media.MediaPlayer. setVideoPath opens a new player at once (the
 * picture is attached whenever the surface exists) and prepares it asynchronously; start() before the player is
 * prepared plays as soon as it is. MediaPlayer callbacks run on the Looper of the thread that called setVideoPath.
 */
public class PrisavoVideoView extends SurfaceView {
    private static final String TAG = "PrisavoVideoView";

    public interface VideoViewTouchListener {
        void onTouch();
    }

    public interface VideoViewKeyListener {
        void onkeyDown(int keyCode, KeyEvent event);
    }

    /**
     * Null before the first setVideoPath and after stopPlayback.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only from the current player's onPrepared until its release; query methods check it and
     * return defaults instead of asking a player that is not prepared.
     */
    private boolean prepared;
    /**
     * What the caller asked for: start sets it, while pause, stop, completion and errors clear it.
     * It survives setVideoPath, so a new path opened after start() plays once it is prepared.
     */
    private boolean targetPlaying;
    /**
     * A pending seek in ms; 0 means none.
     */
    private int seekWhenPrepared;
    /**
     * Kept so each new player gets the setting.
     */
    private boolean looping;
    /**
     * 0 until the player reports a size; while it is 0, onMeasure fills the space given.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Lets setVideoPath attach a surface that was created before the player.
     */
    private boolean surfaceReady;
    private TalmefenMediaPlayerControl.ScaleType scaleType = TalmefenMediaPlayerControl.ScaleType.AUTO;

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    /**
     * Copy-on-write, so listeners may be added while a buffering update is being dispatched.
     */
    private final CopyOnWriteArrayList<MediaPlayer.OnBufferingUpdateListener> bufferingListeners =
            new CopyOnWriteArrayList<MediaPlayer.OnBufferingUpdateListener>();
    private VideoViewTouchListener touchListener;
    private VideoViewKeyListener keyListener;

    public PrisavoVideoView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Synchronized with setVideoPath, so a player created at the same moment still
                // gets the display.
                synchronized (PrisavoVideoView.this) {
                    surfaceReady = true;
                    if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                synchronized (PrisavoVideoView.this) {
                    surfaceReady = false;
                    // Detaches the display, so the player does not draw into a surface that is
                    // going away.
                    if (mediaPlayer != null) mediaPlayer.setDisplay(null);
                }
            }
        });
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void addOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        bufferingListeners.add(l);
    }

    public void setTouchListener(VideoViewTouchListener l) {
        touchListener = l;
    }

    public void setKeyListener(VideoViewKeyListener l) {
        keyListener = l;
    }

    /** Drops the current player and opens path (a URL, or a file path without scheme). */
    public synchronized void setVideoPath(String path) {
        // Releases the old player first, so only one player exists at a time.
        releasePlayer();
        videoWidth = videoHeight = 0;
        seekWhenPrepared = 0;
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (PrisavoVideoView.this) {
                    // Late callbacks of a released player stop here.
                    if (mp != mediaPlayer) return;
                    prepared = true;
                    // The listener runs before the pending seek and start, with prepared already
                    // true, so its own seekTo or start calls act directly; the lock is reentrant.
                    if (preparedListener != null) preparedListener.onPrepared(mp);
                    // For example, seekTo(30000) before preparation moves the player to 30 s here.
                    if (seekWhenPrepared > 0) mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                    if (targetPlaying) mp.start();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With looping on, MediaPlayer reports no completion, so this runs only at a real
                // end.
                if (mp != mediaPlayer) return;
                targetPlaying = false;
                if (completionListener != null) completionListener.onCompletion(mp);
            }
        });
        // Unhandled (false), MediaPlayer goes on to report completion.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A stale player's error is claimed as handled, so no completion is reported for
                // it.
                if (mp != mediaPlayer) return true;
                Log.w(TAG, "error " + what + "," + extra);
                targetPlaying = false;
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                for (MediaPlayer.OnBufferingUpdateListener l : bufferingListeners) l.onBufferingUpdate(mp, percent);
            }
        });
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Width and height are 0 when there is no video track or the size is not known.
                videoWidth = width;
                videoHeight = height;
                relayout();
            }
        });
        try {
            mp.setDataSource(getContext(), Uri.parse(path));
            mp.setLooping(looping);
            // Without a surface the player prepares anyway, and surfaceCreated attaches the
            // display later.
            if (surfaceReady) mp.setDisplay(getHolder());
            // Returns at once; onPrepared runs when the source is ready.
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "cannot open " + path + ": " + e);
            // The player stays the current one but is never prepared, so the queries keep
            // returning their defaults until the next setVideoPath.
            targetPlaying = false;
            // Reports the failure the same way as a player error, with extra 0.
            if (errorListener != null) errorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public synchronized void start() {
        targetPlaying = true;
        // Before preparation, only the wish is recorded.
        if (prepared) mediaPlayer.start();
    }

    public synchronized void pause() {
        targetPlaying = false;
        // Only a playing player is paused, which keeps pause out of states where MediaPlayer
        // rejects it.
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    /** Releases the player; getMediaPlayer() is null until the next setVideoPath. */
    public synchronized void stopPlayback() {
        targetPlaying = false;
        releasePlayer();
    }

    public synchronized boolean isPlaying() {
        // False until prepared, even right after start().
        return prepared && mediaPlayer.isPlaying();
    }

    public synchronized int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** In ms; -1 until prepared. */
    public synchronized int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** Before the player is prepared, the seek is made once it is. */
    public synchronized void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            // Only the last request before preparation counts; seekTo(0) cancels a pending seek,
            // since 0 means none.
            seekWhenPrepared = msec;
        }
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public boolean isLooping() {
        return looping;
    }

    public synchronized void setLooping(boolean looping) {
        this.looping = looping;
        // Also applies to a player that is still preparing.
        if (mediaPlayer != null) mediaPlayer.setLooping(looping);
    }

    public synchronized MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setScaleType(TalmefenMediaPlayerControl.ScaleType scaleType) {
        this.scaleType = scaleType;
        relayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener == null) return super.onTouchEvent(event);
        // Only ACTION_DOWN is reported, so one gesture gives one onTouch; returning true keeps the
        // rest of the gesture coming here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) touchListener.onTouch();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyListener != null) keyListener.onkeyDown(keyCode, event);
        // The listener only observes; the default handling still decides whether the key is
        // consumed.
        return super.onKeyDown(keyCode, event);
    }

    /** Within the space given: the whole of it for FILLSCREEN, else the largest box of the scale type's ratio. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the space offered, or the video size when the parent sets no limit.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        float videoRatio = videoHeight > 0 ? (float) videoWidth / videoHeight : 0;
        float ratio;
        switch (scaleType) {
            case W16H10: ratio = 16f / 10; break;
            case W16H9: ratio = 16f / 9; break;
            case W4H3: ratio = 4f / 3; break;
            // AUTO and WIDTH use the video's own ratio, which is 0 until a size is known, so until
            // then the view keeps the full space.
            case AUTO: case WIDTH: ratio = videoRatio; break;
            default: ratio = 0; break;
        }
        if (ratio > 0) {
            // Example: in a 1920×1200 space, a 1280×720 video under AUTO has ratio 1.78, and 1920
            // < 1200×1.78 = 2133, so the height becomes 1920/1.78 = 1080. WIDTH always keeps the
            // full width and derives the height from it.
            if (scaleType == TalmefenMediaPlayerControl.ScaleType.WIDTH || width < height * ratio) {
                height = (int) (width / ratio);
            } else {
                // Otherwise the space is too wide: in 2560×1080, a 16:9 ratio gives width
                // 1080×1.78 = 1920.
                width = (int) (height * ratio);
            }
        }
        setMeasuredDimension(width, height);
    }

    /** Layout may only be requested on the UI thread; the player's callbacks come on its own thread. */
    private void relayout() {
        // Posted even when already on the UI thread, so the layout request runs on a later
        // message.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    private void releasePlayer() {
        // All callers hold the view's lock, so no callback sees a half-released player.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        // Reset so no later call reaches a released player.
        prepared = false;
    }
}
