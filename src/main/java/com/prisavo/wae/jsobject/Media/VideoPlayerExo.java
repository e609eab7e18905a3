/*
 * Wraps an ExoPlayer SimpleExoPlayer in a PlayerView added to the activity's root view, and
 * reports player state back to script code through MessageManager messages keyed by objectId.
 * _create builds the view and player on the UI thread. setDataSource then picks a media source
 * from the URL's shape (UDP, local file, HLS, or a progressive stream with an optional disk cache)
 * and prepares the player on the UI thread. State changes start and stop a polling task on the
 * activity's uiHandler that records duration and position, and the time getters return those
 * recorded values rather than asking the player. Volume calls act on the system music stream
 * through the application's AudioManager.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
* video player backed by ExoPlayer
* */
public class VideoPlayerExo extends IView {
    private static final String VTAG = "VideoPlayer";

    /**
     * Tri-state: -1 means not decided yet, 0 off, 1 on. It is decided on the first log call and
     * kept in this static field after that.
     */
    private static int logEnabled = -1;

    /**
     * Only the first call checks the marker file and the console-output flag, and either one turns
     * logging on. Creating the file after that first call has no effect.
     */
    public static void log(String s) {
        if (logEnabled == -1) {
            logEnabled = 0;
            try {
                if (new File("/sdcard/tva/log.videoplayer").exists()) {
                    logEnabled = 1;
                }
            } catch (Exception e) {
            }

            // The console-output flag turns logging on even when the marker file is missing or the
            // check threw.
            if (WaeWebChromeClient.isOutputConsoleMessage)
                logEnabled = 1;
            Log.d(VTAG, "logEnabled: " + logEnabled);
        }
        if (logEnabled == 0)
            return ;

        Log.d(VTAG, s);
    }

    /**
     * Shared by all instances. Only the HLS branch of setDataSource uses it; the cache factory
     * builds its own meter.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * When true, setFullScreen hands sizing to move with a fixed 1920x1080 box at the origin and
     * returns without posting its layout runnable.
     */
    public static boolean Force_1080P_Fullscreen = true;

    /**
     * Byte limits, -1 until setCachePathByM runs. setDataSource uses the cache factory only when
     * both are positive.
     */
    public static long maxCacheSize = -1;
    public static long maxFileSize = -1;

    /**
     * Created lazily by the first cached data source and reused afterward, so a later cachePath or
     * cache size does not replace it.
     */
    public static SimpleCache simpleCache = null;
    public static String cachePath = null;

    /**
     * While true, the track length methods return -1, the language methods return an empty string
     * and the select methods return false. The field is static, so one call to enableExtraTrack
     * changes it for every player.
     */
    public static boolean diable_extra_track = true;

    /**
     * Releasing and nulling the player makes the posted UI runnables and the polling task return
     * early instead of touching a released player.
     */
    @Override
    public void destory() {
        log("VideoPlayer destroy!");

        if (player != null) {
            player.release();
            player = null;
        }
        super.destory();
    }


    /**
     * A missing view or activity counts as destroyed. Methods that post to the UI thread check
     * this first, because posting dereferences view.activity.
     */
    boolean _has_destroied() {
        return view == null || view.activity == null;
    }

    /**
     * Player work goes to the same UI thread as view work, which is the thread the player is built
     * on in _create.
     */
    void _runOnPlayer(Runnable r) {
        view.activity.runOnUiThread(r);
    }

    void _runOnUI(Runnable r) {
        view.activity.runOnUiThread(r);
    }

    PlayerView playerView;

    /**
     * Set in initVideoView. The track methods read mapped track info from it and set selection
     * overrides on it.
     */
    DefaultTrackSelector trackSelector;

    @Override
    public void _create() {
        // Building the view and player must happen on the UI thread. IView.init sends "Created"
        // only if building succeeded and returned a view.
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {

                try {
                    log("init video view ... ");
                    // If building throws, the exception is logged and the method returns, so iview
                    // keeps the value it had before.
                    iview = initVideoView();
                    log("init video view : "  + (iview));
                } catch (Exception e) {
                    log("initVideoView meet : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }

                if (iview == null)
                    return ;
            }
        });
    }

    /**
     * Built once in initVideoView and kept until destory. It is null before creation and after
     * release, and the UI runnables check for that.
     */
    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;

    /**
     * Applied when the view is built. setDataSource and start set play-when-ready to true on the
     * player directly and leave this field alone.
     */
    boolean playWhenReady = true;
    /**
     * Filled in initVideoView from the settings' player agent and handed to each HTTP-based data
     * source that setDataSource builds.
     */
    String userAgent = "";

    /**
     * Adds a non-focusable PlayerView with no controller to the root view at 100x100. On the first
     * call it builds the player with an adaptive track selector and wires its listeners to
     * MessageManager messages, then attaches the player to the view.
     */
    private View initVideoView() {
        playerView = new PlayerView(view.activity) {
        };
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setUseController(false);


        // The starting 100x100 size is only a placeholder; setFullScreen replaces these layout
        // params later.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100);
        view.activity.getRootView().addView(playerView, layoutParams);

        // A later call keeps the existing player and only attaches it to the new view at the
        // bottom.
        if (player == null) {
            String agent = WaeSettings.s().mPlayerUserAgent;
            userAgent = Util.getUserAgent(view.activity, agent);

            // The local variable shadows the field and is copied into it, so the track methods can
            // reach the selector later.
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
            this.trackSelector = trackSelector;

            // PREFER puts extension renderers ahead of the platform decoders when both can handle
            // a format.
            int extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(view.activity, extensionRendererMode);

            // The override only delegates, so buffering follows DefaultLoadControl's defaults.
            DefaultLoadControl loadControl = new DefaultLoadControl() {
                @Override
                public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
                    return super.shouldContinueLoading(bufferedDurationUs, playbackSpeed);
                }
            };


            player = ExoPlayerFactory.newSimpleInstance(view.activity, renderersFactory, trackSelector, loadControl);
            // READY sends BufferingUpdate 100 and starts position polling. BUFFERING sends
            // BufferingUpdate 0. ENDED sends Completion and stops polling. IDLE falls into default
            // and sends nothing.
            eventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_READY:
                            log("STATE_READY");
                            // Each READY, for example after a seek or when play is requested
                            // again, restarts polling. startUpdatePlayerState removes any pending
                            // tick first, so only one loop runs.
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 100, "ready");
                            startUpdatePlayerState();
                            break;
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering");
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view, objectId, "Completion", url);
                            endUpdatePlayerState();
                            break;
                        default:
                            break;
                    }
                }
                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    log("onPlayError" + e.toString());
                    MessageManager.sendMessage(view, objectId, "Error", url, e.toString());
                }
            };

            player.addListener(eventListener);
            // Video size, surface size and first-frame events are only logged.
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("VideoListener video size change " + width + "x" + height);
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("VideoListener sufacesize change: " + width + "x" + height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("render start ...");
                }
            });
            player.addTextOutput(new TextOutput() {
                @Override
                public void onCues(List<Cue> cues) {
                    // Only the first cue's text is sent. An empty cue list sends UpdateSubtitle
                    // with an empty string.
                    if (cues.size() > 0) {
                        // Concatenating with an empty string turns the cue's CharSequence into a
                        // String.
                        String text = ""+cues.get(0).text;
                        log("addTextOutput: textout : "+text+" " );
                        MessageManager.sendMessage(view, objectId, "UpdateSubtitle", text);
                    } else {
                        MessageManager.sendMessage(view, objectId, "UpdateSubtitle", "");
                    }
                }
            });
        }
        // Runs on every call, so the player always follows the newest view, even when it was built
        // by an earlier call.
        playerView.setPlayer(player);
        player.setPlayWhenReady(playWhenReady);
        return playerView;
    }


    /**
     * Polling period in milliseconds.
     */
    int updatePlayerStateInterval = 1000;
    /**
     * Both values are in milliseconds and stay -1 until the polling task fills them. setDataSource
     * resets them for each new source.
     */
    long duration = -1;
    long playtime = -1;

    /**
     * Each tick reads the position and reposts itself after one interval. It stops rescheduling as
     * soon as the player is not playing, so a pause ends the loop until the next READY callback
     * starts it again.
     */
    Runnable updatePlayerState = new Runnable() {
        @Override
        public void run() {
            if (player == null)
                return;
            if (player.isPlaying() == false)
                return;

            // Duration is fetched only while it is still -1, so the first value the player reports
            // for a source is kept for that source.
            if (duration == -1) {
                duration = player.getDuration();
            }
            playtime = player.getCurrentPosition();

            // check again ...
            view.activity.uiHandler.removeCallbacks(updatePlayerState);
            // Removing the pending tick before reposting leaves exactly one tick pending, even if
            // startUpdatePlayerState already posted one.
            view.activity.uiHandler.postDelayed(updatePlayerState, updatePlayerStateInterval);
        }
    };
    /**
     * Posts the first tick immediately. Removing any pending tick first keeps two loops from
     * running side by side.
     */
    void startUpdatePlayerState(){
        view.activity.uiHandler.removeCallbacks(updatePlayerState);
        view.activity.uiHandler.post(updatePlayerState);
    }

    /**
     * Cancels the next tick but leaves duration and playtime alone, so the getters go on returning
     * the last polled values.
     */
    void endUpdatePlayerState() {
        view.activity.uiHandler.removeCallbacks(updatePlayerState);
    }

    /**
     * Set by setFullScreen and cleared by setLocation; getIsFull reports it.
     */
    boolean isFullscreen = false;

    public void setFullScreen(){

        log("setFullScreen isFullscreen : " + isFullscreen + " isvisbile : " + (iview.getVisibility()) + " iview is： " + (iview));
        // If the player is full screen but hidden, the method goes on so the view can be shown
        // again.
        if (isFullscreen && iview.getVisibility() == View.VISIBLE) {
            log("setFullScreen isFullscreen , no need change ");
            return ;
        }
        log("check force 1080p is: " + Force_1080P_Fullscreen);
        // In forced mode the layout is left to move, and the method returns before posting the
        // runnable.
        if (Force_1080P_Fullscreen) {
            move(0, 0, 1920, 1080);
            isFullscreen = true;
            return ;
        }

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                log("setFullScreen setFullscreen : " + isFullscreen + " isvisbile : " + iview.getVisibility());

                if (iview.getVisibility() != View.VISIBLE)
                    iview.setVisibility(View.VISIBLE);

                // Without the forced size the view fills its parent.
                int w = FrameLayout.LayoutParams.MATCH_PARENT;
                int h = FrameLayout.LayoutParams.MATCH_PARENT;
                log("setFullScreen setFullscreen : " + w + "x" + h);
                // Keeps the 1920x1080 layout and scales it to the visible window width minus the
                // activity's horizontal padding on both sides. The same factor on both axes keeps
                // the aspect ratio. Example: a 1280-wide frame with zero padding gives sx = 1280 /
                // 1920 ≈ 0.667.
                if (Force_1080P_Fullscreen) {
                    w = 1920;
                    h = 1080;

                    Rect rect = new Rect();
                    view.activity.getRootView().getWindowVisibleDisplayFrame(rect);
                    float sx = (rect.width() - view.activity.xpadding * 2) * 1.0f / w;
                    float sy = sx;
                    log(" window metrics : " + rect.width() + "x" + rect.height() + " ratio: " + sx);

                    iview.setScaleX(sx);
                    iview.setScaleY(sy);
                }
                log("setFullScreen setFullscreen ! " + w + "x" + h);

                // The view's current params are reused when it has them, so fields not set below
                // keep their values. A new object is made only when none are set.
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)(iview.getLayoutParams());
                if (param == null) {
                    param = new FrameLayout.LayoutParams(w, h);
                }
                // Pins the view to the top-left corner of its parent.
                param.gravity = android.view.Gravity.LEFT;
                param.leftMargin = 0;
                param.topMargin = 0;
                param.height = h;
                param.width = w;
                if (iview.getVisibility() != View.VISIBLE) {
                    iview.setLayoutParams(param);
                    iview.setVisibility(View.VISIBLE);
                } else {
                    iview.setLayoutParams(param);
                }
                isFullscreen = true;
            }
        });
    }

    /**
     * The flag applies to the whole activity window, not just the video view, and no method in
     * this class clears it.
     */
    public void keepScreenOn() {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // This sets the window's keep-screen-on flag.
        view.activity.getWindow().setFlags(flag, flag);
    }

    /**
     *
     * @param cacheMaxSizeM total save length in M
     * @param fileMaxSizeM single file size ,
     */
    public static void setCachePathByM(String path, int cacheMaxSizeM, int fileMaxSizeM){
        // Sizes are converted from MiB to bytes in long arithmetic, so 4096 M becomes
        // 4,294,967,296 without int overflow. The path and total size take effect only when
        // simpleCache is first created. The per-file size is passed to each new cache factory. A
        // zero or negative size turns caching off in setDataSource.
        cachePath = path;
        maxCacheSize = ((long) cacheMaxSizeM) * 1024 * 1024;
        maxFileSize = ((long) fileMaxSizeM) * 1024 * 1024;
        log("setCachePath " + cachePath + ":" + cacheMaxSizeM + " : " + fileMaxSizeM);
        log("setCachePath " + cachePath + ":" + maxCacheSize + " : " + maxFileSize);
    }

    /**
     * The last source passed to setDataSource. It goes out with the buffering, completion, error
     * and Prepared messages.
     */
    String url = null;

    /**
     * Cached track groups and renderer indexes for audio and text. null and -1 mean they have not
     * been looked up for the current source.
     */
    TrackGroupArray audioTrackGroup = null;
    int audioTrackGroupIdx = -1;
    TrackGroupArray subtitleTrackGroup = null;
    int subtitleTrackGroupIdx = -1;

    public void setDataSource(String url) {
        // Clear the times and the tracks before the destroyed check, so a stale duration, position
        // or track from the last source is never reported; polling stops once view.activity is
        // known to be there.
        duration = -1;
        playtime = -1;
        audioTrackGroup = subtitleTrackGroup = null;
        audioTrackGroupIdx = subtitleTrackGroupIdx = -1;
        log("setDataSource " + url + " iview is " + iview);
        if (_has_destroied()) {
            log("setDataSource since mediaplayer has be destoried!");
            return ;
        }
        endUpdatePlayerState();
        this.url = url;

        Uri uri = Uri.parse(url);

        MediaSource mediaSource;
        if (url.contains("udp://")) {
            DataSource.Factory f = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new UdpDataSource(2000, 100000);
                }
            };

            DefaultExtractorsFactory ef = new DefaultExtractorsFactory();
            // The extractor is chosen by sniffing the stream's bytes, because a UDP URL carries no
            // file extension.
            ExtractorMediaSource.Factory sf = new ExtractorMediaSource.Factory(f).setExtractorsFactory(ef);
            mediaSource = sf.createMediaSource(uri);
        } else if (url.contains("file://") || url.contains("://") == false) {
            if (url.contains("://") == false)
                uri = Uri.parse("file://" + url);

            // The factory below hands out this single FileDataSource instance on every
            // createDataSource call.
            final FileDataSource fileDataSource = new FileDataSource();
            // The file is opened and closed here, before the source exists. An open failure is only
            // logged, and playback goes on with whatever the source yields.
            try {
                fileDataSource.open(new DataSpec(uri));
                fileDataSource.close();
            } catch (FileDataSource.FileDataSourceException e) {
                log("local url meed error!" + e.getLocalizedMessage());
            }
            DataSource.Factory f = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return fileDataSource;
                }
            };
            // Passing null for the event handler and listener means no load events are reported
            // for this source.
            mediaSource = new ExtractorMediaSource(uri, f, new DefaultExtractorsFactory(),
                    null, null);
        } else if (url.contains(".m3u8")) {
            // The shared meter drives both bandwidth estimation and the HTTP factory.
            // DefaultDataSourceFactory also opens non-HTTP URIs that a playlist might name.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity,
                    BANDWIDTH_METER, new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
            HlsMediaSource.Factory sf = new HlsMediaSource.Factory(dataSourceFactory);
            mediaSource = sf.createMediaSource(uri);
        } else {
            log("setDataSource maxFileSize " + maxFileSize + " maxCacheSize " + maxCacheSize);
            DataSource.Factory f;
            // A new cache factory is built on each call, but the SimpleCache behind it is shared
            // across calls.
            if (maxFileSize > 0 && maxCacheSize > 0) {
                f = new MyCacheDataSourceFactory(view.activity, maxCacheSize, maxFileSize, userAgent);
            } else {
                f = new DefaultDataSourceFactory(view.activity.getApplicationContext(), userAgent);
            }
            ExtractorMediaSource.Factory sf = new ExtractorMediaSource.Factory(f);
            mediaSource = sf.createMediaSource(uri);

        }

        // The source is built before posting; preparing and starting happen on the UI thread.
        final MediaSource finalMediaSource = mediaSource;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is made visible before the player check, so it is shown even when there
                // is no player.
                if (iview.getVisibility() != View.VISIBLE)
                    iview.setVisibility(View.VISIBLE);
                if (player == null) return;

                // Preparing with a new source replaces whatever the player was playing before.
                player.prepare(finalMediaSource);
                player.setPlayWhenReady(true);
                // duration was reset to -1 at the top of setDataSource and is only filled in by
                // the polling task, so the duration sent with Prepared here is -1.
                MessageManager.sendMessage(view, objectId, "Prepared", VideoPlayerExo.this.url, getDuration(), getVolume());
            }
        });
    }

    /**
     * Only requests playback. The READY callback that follows is what restarts position polling.
     */
    public void start() {
        if (_has_destroied()) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        });
    }

    /**
     * Polling stops on its own at the next tick, because the player then reports that it is not
     * playing.
     */
    public void pause() {
        if (_has_destroied()) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null) return;
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        });
    }

    /**
     * After stop the player is idle and needs setDataSource to prepare it again. duration and
     * playtime keep their last values.
     */
    public void stop() {
        if (_has_destroied()) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                    player.stop();
            }
        });
    }

    /**
     * msec is taken as milliseconds. playtime changes only at the next poll, so getCurrentPosition
     * can lag by up to one interval.
     */
    public void seekTo(final int msec) {
        if (_has_destroied()) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                    player.seekTo(msec);
            }
        });
    }

    /**
     * Counts as playing only when playback is requested and the player is READY, so buffering,
     * ended and idle all give false. It reads the player on the caller's thread without posting.
     */
    public boolean isPlaying() {
        if (player == null) return false;
        final int playbackState = player.getPlaybackState();
        return player.getPlayWhenReady() && playbackState == Player.STATE_READY;
    }

    /**
     * Seconds from the last polled position. -1 ms before the first poll gives -0.001 s. After
     * destruction it returns -1 s, which getCurrentPosition turns into -1000.
     */
    public float getPlaytime() {
        if (_has_destroied()) return -1;
        return playtime / 1000.0f;
    }

    /**
     * Seconds from the cached duration. -1 ms while unknown gives -0.001 s, and getDuration turns
     * that back into -1.
     */
    public float getTotaltime() {
        if (_has_destroied()) return -1;
        return duration / 1000.0f;
    }

    /**
     * The system music-stream volume as a fraction of its maximum; for example, step 7 of 15 gives
     * about 0.467. Returns 0 when the application or its AudioManager is missing.
     */
    public float getCurrentVolume() {
        if (view.activity.application == null)
            return 0;
        if (view.activity.application.audioManager == null)
            return 0;
        int streamType = AudioManager.STREAM_MUSIC;
        return view.activity.application.audioManager.getStreamVolume(streamType) * 1.0f / view.activity.application.audioManager.getStreamMaxVolume(streamType);
    }

    /**
     * Scales v by the stream maximum and truncates: with a maximum of 15, v = 0.5 gives step 7.
     * Flag 0 shows no volume UI.
     */
    public void setCurrentVolume(float v) {
        if (view.activity.application == null)
            return;
        if (view.activity.application.audioManager == null)
            return;
        int streamType = AudioManager.STREAM_MUSIC;
        final int volume = (int) (view.activity.application.audioManager.getStreamMaxVolume(streamType) * v);
        view.activity.application.audioManager.setStreamVolume(streamType, volume, 0);
    }

    /**
     * Mutes the whole music stream, not just this player.
     */
    public void setMute(boolean b) {
        if (view.activity.application == null)
            return;
        if (view.activity.application.audioManager == null)
            return;
        int streamType = AudioManager.STREAM_MUSIC;
        view.activity.application.audioManager.setStreamMute(streamType, b);
    }

    public void getDensity(int i, int i1, int i2, int i3) {
        log("getDensity unused!");
    }

    public void setMaxFreezeCount(int i) {
        log("setMaxFreezeCount unused!");
    }

    public void startFreezeChecker() {
        log("startFreezeChecker unused!");
    }

    public void stopFreezeChecker() {
        log("stopFreezeChecker unused!");
    }

    public void initview() {
        log("initview unused!");
    }

    public boolean getIsFull() {
        return isFullscreen;
    }

    /**
     * Sets the static flag, so the change reaches every player instance.
     */
    public void enableExtraTrack(boolean enable) {
        diable_extra_track = !enable;
    }

    /**
     * Walks the renderers in order and returns at the first audio one, caching its index and
     * groups; each group counts as one audio track for the caller. Returns -1 when there is no
     * player, extra tracks are off, tracks are not mapped yet, or there is no audio renderer.
     */
    public int getAudioTrackLength() {
        log("getAudioTrackLength: player is: " + player);
        if (player == null)
            return -1;
        if (diable_extra_track)
            return -1;

        // Once set, the cached group is kept until the next setDataSource, or replaced by
        // debugTrackInfo.
        if (audioTrackGroup != null)
            return audioTrackGroup.length;

        // Mapped info stays null until the player has chosen tracks for the prepared source.
        // Calling this too early gives -1 and caches nothing.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        log("getAudioTrackLength: mappedAudioTrackInfo : " + mappedTrackInfo);
        if (mappedTrackInfo == null)
            return -1;

        final int rendererCount = mappedTrackInfo.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            int tt = mappedTrackInfo.getRendererType(i);
            log("TrackInfo: " + i + " type : " + tt);
            if (tt != C.TRACK_TYPE_AUDIO)
                continue;
            audioTrackGroupIdx = i;
            audioTrackGroup = mappedTrackInfo.getTrackGroups(i);

            // The nested loops only log each group's formats; they do not change the result.
            for (int tgi = 0; tgi < audioTrackGroup.length; tgi++) {
                TrackGroup tg = audioTrackGroup.get(tgi);
                log("found TrackGroup " + tgi + " : " + tg + " : " + tg.length);

                for (int ti = 0; ti < tg.length; ti++) {
                    Format tf = tg.getFormat(ti);
                    log("get format " + tf);
                    log("getAudioTrack: trackGroup: " + tg.toString());
                    log("getAudioTrack: format    : " + tf.toString());
                    log("getAudioTrack: format.mimeType    : " + tf.sampleMimeType);
                    log("getAudioTrack: format.id    : " + tf.id);
                    log("getAudioTrack: format.lang    : " + tf.language);
                }
            }
            return audioTrackGroup.length;
        }
        return -1;
    }

    /**
     * Logs every renderer's groups and formats. Unlike getAudioTrackLength, it does not check
     * diable_extra_track.
     */
    public void debugTrackInfo() {
        log("getAudioTrackLength: player is: " + player);
        if (player == null)
            return ;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        log("getAudioTrackLength: mappedAudioTrackInfo : " + mappedTrackInfo);

        final int rendererCount = mappedTrackInfo.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            int tt = mappedTrackInfo.getRendererType(i);
            log("TrackInfo: " + i + " type : " + tt);

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
            audioTrackGroup = trackGroupArray;

            for (int tgi = 0; tgi < trackGroupArray.length; tgi++) {
                TrackGroup tg = trackGroupArray.get(tgi);
                log("found TrackGroup " + tgi + " : " + tg + " : " + tg.length);

                for (int ti = 0; ti < tg.length; ti++) {
                    Format tf = tg.getFormat(ti);
                    log("get format " + tf);
                    log("getAudioTrack: trackGroup: " + tg.toString());
                    log("getAudioTrack: format    : " + tf.toString());
                    log("getAudioTrack: format.mimeType    : " + tf.sampleMimeType);
                    log("getAudioTrack: format.id    : " + tf.id);
                    log("getAudioTrack: format.lang    : " + tf.language);
                }
            }
        }
    }

    /**
     * Valid i runs from 0 to the cached length minus one. Any other index, or no cached group,
     * gives an empty string. The result is the language of the group's first format and depends on
     * getAudioTrackLength having filled the cache.
     */
    public String getAudioTrackLanguage(int i) {
        if (diable_extra_track)
            return "";
        if (audioTrackGroup == null)
            return "";
        if (i >= audioTrackGroup.length || i < 0) {
            return "";
        }

        TrackGroup tg = audioTrackGroup.get(i);
        if (tg == null)
            return "";
        Format tf = tg.getFormat(0);
        return tf.language;
    }

    /**
     * Needs the renderer index and groups cached by getAudioTrackLength. With a single group there
     * is nothing to switch to, so it returns false. Otherwise it forces the audio renderer onto
     * track 0 of group selectedIdx.
     */
    public boolean selectAudioTrackByIdx(int selectedIdx) {
        if (diable_extra_track)
            return false;
        if (audioTrackGroupIdx == -1)
            return false;

        if (audioTrackGroup == null)
            return false;

        if (audioTrackGroup.length == 0)
            return false;

        if (audioTrackGroup.length == 1)
            return false;

        DefaultTrackSelector.ParametersBuilder builder =
                trackSelector
                        .buildUponParameters()
                        .setSelectionOverride(
                                audioTrackGroupIdx,
                                audioTrackGroup,
                                new DefaultTrackSelector.SelectionOverride(selectedIdx, 0));
        trackSelector.setParameters(builder);

        return true;
    }

    /**
     * Unlike the audio version, it scans every renderer and keeps the last text renderer. -1 means
     * there is no text renderer or no mapped info yet. A cached group skips the scan until the
     * next setDataSource.
     */
    public int getSubtitleTrackLength() {
        if (diable_extra_track)
            return -1;
        if (player == null)
            return -1;

        if (subtitleTrackGroup != null)
            return subtitleTrackGroup.length;


        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null)
            return -1;
        // the last text renderer found wins
        int length = -1;
        final int rendererCount = mappedTrackInfo.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            int tt = mappedTrackInfo.getRendererType(i);
            log("getSubtitleTrackLength check track: idx "+ i + " type: " + tt);
            // Groups are fetched for every renderer before the type test, so that each one can be
            // logged.
            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
            if (tt != C.TRACK_TYPE_TEXT)
                continue;

            length = trackGroupArray.length;
            subtitleTrackGroupIdx = i;
            subtitleTrackGroup = trackGroupArray;

            for (int tgi = 0; tgi < trackGroupArray.length; tgi++) {
                TrackGroup tg = trackGroupArray.get(tgi);
                log("check track: idx "+ i + "  TrackGroup " + tgi + " : " + tg);

                for (int ti = 0; ti < tg.length; ti++) {
                    Format tf = tg.getFormat(ti);
                    log("get format " + tf);
                    log("check track: trackGroup: " + tg.toString());
                    log("check track: format    : " + tf.toString());
                    log("check track: format.mimeType    : " + tf.sampleMimeType);
                    log("check track: format.id    : " + tf.id);
                    log("check track: format.lang    : " + tf.language);
                }
            }
        }
        return length;
    }

    /**
     * Indexes the same way as getAudioTrackLanguage, reading groups that getSubtitleTrackLength
     * cached.
     */
    public String getSubtitleTrackLanguage(int i) {
        if (diable_extra_track)
            return "";
        if (subtitleTrackGroup == null)
            return "";
        if (i >= subtitleTrackGroup.length || i < 0) {
            return "";
        }

        return subtitleTrackGroup.get(i).getFormat(0).language;
    }

    /**
     * Unlike audio selection, a single subtitle group can be selected. Track 0 of group
     * selectedIdx is forced onto the cached text renderer.
     */
    public boolean selectSubtitleTrackByIdx(int selectedIdx) {
        if (diable_extra_track)
            return false;
        log("selectSubtitleTrackByIdx: " + selectedIdx);
        if (subtitleTrackGroupIdx == -1)
            return false;

        if (subtitleTrackGroup == null)
            return false;

        if (subtitleTrackGroup.length == 0)
            return false;

        DefaultTrackSelector.ParametersBuilder builder =
                trackSelector
                        .buildUponParameters()
                        .setSelectionOverride(
                                subtitleTrackGroupIdx,
                                subtitleTrackGroup,
                                new DefaultTrackSelector.SelectionOverride(selectedIdx, 0));
        trackSelector.setParameters(builder);

        return true;
    }

    /**
     * Only speed is given, so pitch stays at 1; for example, 1.5 plays 50% faster at the same
     * pitch. It is applied on the caller's thread without posting.
     */
    public boolean setPlaySpeed(float speed) {
        log("setPlaySpeed: " + speed);
        if (player == null)
            return false;

        log("setPlaySpeed !!: " + speed);
        PlaybackParameters pback = new PlaybackParameters(speed);
        player.setPlaybackParameters(pback);

        return true;
    }

    public boolean setVolume(float l, float r) {
        log("setVolume unused left right!");
        return false;
    }

    public void BufferSwitch(int bufferSwith) {
        log("BufferSwitch unused !");
    }

    public void getSize() {
        log("getSize unused !");
    }

    public void enableTouchMessage(boolean doSendtouchmessage) {
        log("enableTouchMessage unused !");
    }

    public void enableKeyMessage(boolean doSendKeyMesage) {
        log("enableKeyMessage unused !");
    }

    public void showPlayerStatusInfo(String info, int time_out) {
        log("showPlayerStatusInfo unused !");
    }

    public void hidePlayerStatusInfo() {
        log("hidePlayerStatusInfo unused !");
    }

    /**
     * The arguments arrive as width, height, x, y and move takes x, y, w, h, so they are reordered
     * here. Clearing isFullscreen means the next setFullScreen call does not return early.
     */
    public void setLocation(int w, int h, int x, int y){
        log("setLcation: " + w + "x" + h);
        move(x, y, w, h);
        isFullscreen = false;
    }

    /**
     * Builds cache-backed data sources. Reads try the shared SimpleCache first, misses go to an
     * HTTP factory with its own bandwidth meter, and downloaded data is written back in cache
     * files of at most maxFileSize bytes.
     */
    public static class MyCacheDataSourceFactory implements DataSource.Factory {

        private final Context context;
        private final long maxCacheSize;
        private final long maxFileSize;

        private final DefaultDataSourceFactory defaultDatasourceFactory;

        MyCacheDataSourceFactory(
                Context context,
                long maxCacheSize,
                long maxFileSize,
                String userAgent) {
            super();

            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            this.defaultDatasourceFactory = new DefaultDataSourceFactory(this.context,
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
        }

        @Override
        public DataSource createDataSource() {
            log("createDataSource cachePath " + cachePath);
            // Falls back to the app's cache directory when setCachePathByM was never called, and
            // stores that path in the static field. Files go under a media subfolder.
            if (cachePath == null)
                cachePath = context.getCacheDir().getAbsolutePath();

            // Created once and reused by every later data source, so the maxCacheSize given at
            // creation stays the eviction limit.
            if (simpleCache == null) {
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
                simpleCache = new SimpleCache(new File(cachePath, "media"), evictor);
            }

            // FLAG_BLOCK_ON_CACHE makes a read wait while another reader holds the same span,
            // rather than skipping the cache. FLAG_IGNORE_CACHE_ON_ERROR reads from upstream after
            // a cache error. The FileDataSource reads cached data back.
            return new CacheDataSource(simpleCache, defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        }
    }

    public void addSubtitle(String line) {
        log("addSubtitle unsed: ");
    }

    /**
     * Passes false to show, whereas the show() override passes true.
     */
    public void setVisible(boolean v) {
        if (v) show(false); else hide();
    }


    public void setPsidMode(boolean b) {
        log("setPsidMode unsed: ");
    }

    void cleanOKLisener() {
        log("cleanOKLisener unsed: ");
    }

    public void resume() {
        start();
    }

    public void prepare() {
        log("prepare needn't ");
    }

    public void prepareAsync() {
        log("prepareAsync needn't ");
    }

    /**
     * Replies asynchronously with a GetStatus message. It sends Playing only when isPlaying is
     * true, so paused, buffering and ended all report Stopped, as do a missing view, activity,
     * built view or player.
     */
    public void checkStatus() {
        if (view == null || view.activity == null || this.iview == null) {
            MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                    return;
                }
                boolean playing = isPlaying();
                if (playing == false) {
                    MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                } else {
                    MessageManager.sendMessage(view, objectId, "GetStatus", "Playing");
                }
            }
        });
        return;
    }

    /**
     * True while the base view exists, whatever the state of the player or source.
     */
    public boolean isReady() {
        return view != null;
    }

    public int getCurrentPosition() {
        // The position from the last poll in ms; -1 before the first poll.
        return Math.round(getPlaytime() * 1000);
    }

    /**
     * Posted at the front of the UI queue so it runs ahead of other pending UI work. Position and
     * duration are the last polled values in ms; for example,
     * {"CURRENT_POSITION":5000,"DURATION":-1} before the duration is known.
     */
    public void notifyPlayingInfo(final String identification, final String argu1) {
        view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                try {
                    int cp = getCurrentPosition();
                    int ct = getDuration();
                    object.put("CURRENT_POSITION", cp);
                    object.put("DURATION", ct);
                    MessageManager.sendMessage(view, objectId, "ShowPlayingInfo", object.toString(), identification, argu1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void measumePlayedTime(){
        log("unsed measumePlayedTime");
    }

    public int getDuration() {
        // In ms; -1 while unknown.
        return Math.round(getTotaltime() * 1000);
    }

    public void setLooping(boolean b) {
        log("unused setLooping");
    }

    public int getBufferPercentage() {
        log("getBufferPercentage is unimplemented ");
        return 0;
    }

    /**
     * The raw step index of the music stream, from 0 to getMaxVolume, not a fraction. It is sent
     * as the volume in the Prepared message.
     */
    public int getVolume() {

        if (view == null || view.activity == null || view.activity.application == null)
            return 0;

        AudioManager audioManager = view.activity.application.audioManager;
        if (audioManager == null)
            return  0;

        int streamType = android.media.AudioManager.STREAM_MUSIC;
        return audioManager.getStreamVolume(streamType);
    }

    public int getMaxVolume() {

        if (view.activity.application == null)
            return 0;

        AudioManager audioManager = view.activity.application.audioManager;
        if (audioManager == null)
            return  0;

        int streamType = android.media.AudioManager.STREAM_MUSIC;
        return audioManager.getStreamMaxVolume(streamType);
    }


    /**
     * One step above getVolume's reading; for example, 7 becomes 8 on a 15-step stream. Flag 0
     * shows no volume UI.
     */
    public void turnUpVolume()
    {
        if (view.activity.application == null)
            return;
        AudioManager audioManager = view.activity.application.audioManager;
        if (audioManager == null)
            return;

        int streamType = AudioManager.STREAM_MUSIC;
        int curVolume = getVolume();
        audioManager.setStreamVolume(streamType, (curVolume + 1), 0);
    }

    /**
     * One step below getVolume's reading; for example, 7 becomes 6. Flag 0 shows no volume UI.
     */
    public void turnDownVolume()
    {
        if (view.activity.application == null)
            return;
        AudioManager audioManager = view.activity.application.audioManager;
        if (audioManager == null)
            return;

        int streamType = AudioManager.STREAM_MUSIC;
        int curVolume = getVolume();
        audioManager.setStreamVolume(streamType, (curVolume - 1), 0);
    }

    public void setVolume(int vol) {
        log("unused setVolue");
    }

    /**
     * Turns a 0-100 percentage into the fraction setCurrentVolume expects. 40 gives 0.4, which on
     * a 15-step stream truncates to step 6.
     */
    public void setVolumeWithPercentage(int vol) {
        setCurrentVolume(vol / 100.0f);
    }

    public void setSoundOff() {
        setMute(true);
    }

    public void setSoundOn() {
        setMute(false);
    }

    public void setOnCompletionListener() {
        log("unused setOnCompletionListener ");
    }

    public void setOnBufferingUpdateListener() {
        log("unused setOnBufferingUpdateListener ");
    }

    public void setOnErrorListener() {
        log("unused setOnErrorListener ");
    }

    public void setVideoViewScale(int scale) {
        log("unused setVideoViewScale ");
    }

    public void seekToWithPercentage(int percent) {
        log("unused seekToWithPercentage in Js Thread , start running . precentage" + percent);
    }

    public String getPlayList() {
        log("unused getPlayList");
        return "";
    }

    public void play(int playIndex) {
        log("unused play");
    }

    public void addPlayItem(int index, String playAddr) {
        log("unused addPlayItem");
    }

    public void appendPlayItem(String playAddr) {
        log("unused appendPlayItem");
    }

    public void exec(String... args) {
        log("function VideoPlayer.exec isn't implemented  ");
    }

    private void resetVideoPlayerGlobDate() {
        log("unused resetVideoPlayerGlobDate  ");
    }

    private void resetVideoPlayerUI() {
        log("unused resetVideoPlayerUI  ");
    }




    void init_track_info() {
    }

    @Override
    public void show() {
        show(true);
    }

    public void setOnTop(boolean onTop) {
        log("unused setOnTop: " + onTop);
    }

    /**
     * Fixed answers follow: the player reports that it can pause and seek both ways, has one part
     * at index 0, and does not loop.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getCurrentIndex() {
        return 0;
    }

    public int getTotalParts() {
        return 1;
    }

    public boolean isLooping() {
        return false;
    }
}
