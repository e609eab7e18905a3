/*
 * Plays one video at a time with ExoPlayer inside an IView and reports the player's progress back
 * as script messages through MessageManager. _create builds the SurfaceView and the player on the
 * UI thread, and setDataSource then picks a media source from the URL and prepares the player.
 * State changes come back through the listener as "BufferingUpdate", "Prepared", "Completion" and
 * "Error" messages, each tagged with the current url. Playback controls check for a destroyed view
 * and post their work to the UI thread, where the player lives. The track fields are shared:
 * getAudioTrack fills mappedTrackInfo and rederIdx, and setAudioTrackByIdx reads them and calls
 * getAudioTrack itself when they are empty.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;

/**
 * 用ExoPlayer 实现的一个播放器
 */
public class VideoPlayer3 extends IView {

    private static final String VTAG = "VideoPlayerKTV";
    /**
     * Three states: -1 means not checked yet, 0 means off and 1 means on. The state is settled on
     * the first log call and stays fixed after that.
     */
    private static int logEnabled = -1;
    public static void log(String msg)  {
		  // Logging turns on when the marker file exists or when console output is enabled. If the
		  // file check throws, logging stays off unless that flag is set.
		  if (logEnabled == -1) {
			  logEnabled = 0;
			  try {
				  File f = new File("/sdcard/tva/log.videoplayer");
				  if (f.exists())
				  	logEnabled = 1;
			  } catch (Exception e) {

			  }
			  if (WaeWebChromeClient.isOutputConsoleMessage)
				  logEnabled = 1;
			  // The chosen state is logged once, even when logging ends up off.
			  android.util.Log.d(VTAG, "logEnabled: " + logEnabled);
		  }
		  if (logEnabled == 0)
		  	return ;
	      android.util.Log.d(VTAG, msg);
    }

    /**
     * Static, so every player instance shares it. It feeds the adaptive track selection and the
     * HLS data sources.
     */
    final private static DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Created once in initVideoView and set to null in destory. Each posted runnable checks it
     * again, because it may be released before the runnable runs.
     */
    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;
    SurfaceView mSurfaceView;
    boolean playWhenReady = true;
    /**
     * Stays empty until initVideoView fills it; setDataSource passes it to its HTTP data source
     * factories.
     */
    String userAgent = "";
    DefaultTrackSelector trackSelector;
    /**
     * Makes sure "Prepared" goes out once per data source, because STATE_READY comes back after
     * every rebuffer or seek. setDataSource clears it.
     */
    boolean hasPrePrared = false;
    boolean isFullscreen = false;
    String url = null;
    /**
     * Speed and pitch are stored together so that changing one keeps the other when
     * PlaybackParameters is rebuilt.
     */
    float speed = 1.f;
    float pitch = 1.f;
    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = null;
    /**
     * Index of the audio renderer that getAudioTrack last found, or -1 before any was found.
     */
    int rederIdx = -1;
    @Override
    public void destory() {
        log("VideoPlayer destroy!");
        // After this, runnables that are still queued find player null and do nothing.
        if (player != null) {
            player.release();
            player = null;
        }
        super.destory();
    }

    boolean _has_destroied() {
        // Callers check this before they dereference view.activity.
        if (view == null ||  view.activity == null)
            return true;
        return false;
    }
    /**
     * ExoPlayer must be used from the thread it was built on. It is built inside a UI-thread
     * runnable, so player calls are posted there too.
     */
    void _runOnPlayer(Runnable run) {
        view.activity.runOnUiThread(run);
    }
    void _runOnUI(Runnable run) {
        view.activity.runOnUiThread(run);
    }

    /**
     * Static, so it applies to every instance. When true, setFullScreen moves the view to a fixed
     * 1920x1080 box instead of using MATCH_PARENT.
     */
    static public boolean force1080pfullscreen = true;

    @Override
    public void _create() {

        // The view and the player are built on the UI thread. IView.init sends "Created" only if
        // that finished without an exception and returned a view.
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {
                try {
                    // iview stays null until this runnable runs, because _create returns as soon
                    // as it has posted it.
                    iview = initVideoView();
                } catch (Exception e) {
                    log("initVideoView meet : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
                if (iview == null)
                    return;
            }
        });
    }


    /**
     * Runs on the UI thread. A new SurfaceView is added on every call, but the player and its
     * listeners are made only while player is null.
     */
    private View initVideoView() {
        mSurfaceView = new SurfaceView(view.activity);
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {}
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,  int width, int height) {}
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }});
        // The surface is drawn above other media surfaces but below the window's own content.
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);
        // The 100x100 pixel size is a starting size; move or setFullScreen resize the view later.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (100, 100);
        view.activity.getRootView().addView(mSurfaceView, params);

        if (player == null) {
            userAgent = Util.getUserAgent(view.activity, "TVA EVideoPlayer");

            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);


            trackSelector =
                    new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            // Extension renderers, when the app includes any, are tried before the built-in
            // decoders.
            DefaultRenderersFactory rf = new DefaultRenderersFactory(view.activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            player = ExoPlayerFactory.newSimpleInstance(view.activity, rf,  trackSelector, new DefaultLoadControl());

            eventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    // Buffering sends progress 0, ready sends progress 100 and ended sends
                    // "Completion". STATE_IDLE sends no message.
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering");
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view, objectId, "Completion", url);
                            break;
                        case Player.STATE_READY:
                            log("STATE_READY");
                            if (!hasPrePrared) {
                                hasPrePrared = true;
                                // The duration value here is getDuration's return value, 0 or -1.
                                // The real duration and position follow in a separate asynchronous
                                // "Play" message.
                                MessageManager.sendMessage(view, objectId, "Prepared", url, getDuration(), getVolume());
                            }
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 100, "ready");
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    log("onPlayError" + error.toString());
                    MessageManager.sendMessage(view, objectId, "Error", url, error.toString());
                }


            };
            player.addListener(eventListener);

            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("video size change "+ width +"x"+ height);
                }
                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("sufacesize change: "+ width +"x"+ height);
                }
                @Override
                public void onRenderedFirstFrame() {
                    log("render start ...");
                }
            });
        }

        // Called on every initVideoView run, so the player always draws into the newest surface.
        player.setVideoSurfaceView(mSurfaceView);

        player.setPlayWhenReady(playWhenReady);

        return mSurfaceView;
    }

    public void setFullScreen() {
        log("setFullScreen isFullscreen : " + isFullscreen + " isvisbile : " + iview.getVisibility());
        // Nothing more to do if the view is already full screen and visible. The forced branch
        // below needs no UI post of its own here.
        if (isFullscreen && iview.getVisibility() == View.VISIBLE)
            return;

        if (force1080pfullscreen) {
            move(0, 0, 1920, 1080);
            isFullscreen = true;
            return ;
        }

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if (iview.getVisibility() != View.VISIBLE)
                    iview.setVisibility(View.VISIBLE);

                log("setFullScreen: " + FrameLayout.LayoutParams.MATCH_PARENT + "x" + FrameLayout.LayoutParams.MATCH_PARENT);
                // The existing params are reused so their other fields are kept; new ones are
                // built only if the view has none.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)iview.getLayoutParams();
                if (layoutParams == null)
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                // The view fills its parent from the top-left corner.
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                if (iview.getVisibility() != View.VISIBLE) {
                    iview.setLayoutParams(layoutParams);
                    iview.setVisibility(View.VISIBLE);
                }else {
                    iview.setLayoutParams(layoutParams);
                }

                isFullscreen = true;
            }
        });

    }

    /**
     * Sets FLAG_KEEP_SCREEN_ON on the activity window.
     */
    public void keepScreenOn() {
        // The flag is passed as both value and mask, so only that bit changes.
        view.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 设置当前url 并开始播放
     * @param url 视频资源
     */
    public void setDataSource(String url) {
        // Steps, in order: make the view visible, store the url, choose a source, reset the
        // per-source state, and post prepare.
        log("setDataSource " + url);
        if (_has_destroied()) {
            log("setDataSource since mediaplayer has be destoried!");
            return;
        }

        // Visibility is read on the calling thread, but it is changed only on the UI thread.
        if (iview.getVisibility() != View.VISIBLE) {
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE);
                }
            });
        }


        // Stored before prepare because every listener message carries it.
        this.url = url;
        Uri uri = Uri.parse(url);

        MediaSource mediaSource = null;
        if (url.contains(".m3u8")) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity, BANDWIDTH_METER,
                    new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri, null, null);
        }else if (url.contains("file://")) {
            // The file is opened and closed here, on the calling thread. The factory hands back this
            // one instance on every call; a file that can't be opened is left to the player, which
            // reports the error.
            final FileDataSource fileDataSource = new FileDataSource();
            try {
                // Opening and closing the file tests that it can be read before that instance is
                // used as the source.
                fileDataSource.open(new DataSpec(uri));
                fileDataSource.close();
                DataSource.Factory ff = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return fileDataSource;
                    }
                };
                mediaSource = new ExtractorMediaSource(uri, ff, new DefaultExtractorsFactory(), null, null);

            } catch (FileDataSource.FileDataSourceException e) {
                e.printStackTrace();
                // Fallback: DefaultDataSourceFactory chooses the reader from the URI scheme.
                mediaSource = new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(view.activity, userAgent)).createMediaSource(uri);
            }
        }else {
            mediaSource = new ExtractorMediaSource.Factory(new DefaultHttpDataSourceFactory(userAgent))
                    .createMediaSource(uri);
        }

        // Cleared so that track queries read the new source's tracks and "Prepared" fires again.
        mappedTrackInfo = null;
        hasPrePrared = false;
        final MediaSource mediaSource_ = mediaSource;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return;
                // prepare replaces whatever source was loaded before. Playback then starts on its
                // own, whatever the playWhenReady field holds.
                player.prepare(mediaSource_);
                player.setPlayWhenReady(true);
            }
        });


    }

    public void start() {
        if (_has_destroied()) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return;
                // Only switches playWhenReady on; if the player is buffering, it plays once data
                // is ready.
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        });
    }

    public void pause() {
        if (_has_destroied()) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return;
                // Pausing keeps the position. ExoPlayer may keep buffering while it is paused.
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        });
    }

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

    public void seekTo(final int pos) {
        if (_has_destroied()) return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                    player.seekTo(pos);
            }
        });
    }

    public boolean isPlaying() {
        if (player == null)
            return false;
        int state = player.getPlaybackState();
        // True only while playback is both wanted and ready. For example, a player that is
        // buffering with playWhenReady set returns false.
        if ( player.getPlayWhenReady() && state == Player.STATE_READY) {
            return true;
        }
        return false;
    }

    /**
     * The real answer arrives later as a "Play" message holding duration and position in
     * milliseconds, as floats. The return value only tells whether the view was destroyed (-1) or
     * not (0).
     */
    public int getCurrentPosition()  {
        if (_has_destroied()) return -1;

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return;
                // ExoPlayer returns C.TIME_UNSET when the duration is not known yet, so the float
                // sent then is a large negative number.
                float duration = player.getDuration();
                float current = player.getCurrentPosition();

                MessageManager.sendMessage(view, objectId, "Play", duration, current);
            }
        });


        return 0;
    }


    /**
     * 异步发送当前视频的总时间和当前位置（"Play" 消息）
     * @return 已销毁时返回 -1，否则返回 0
     */
    public int getDuration() {
        if (_has_destroied()) return -1;

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return;
                float duration = player.getDuration();
                float current = player.getCurrentPosition();

                MessageManager.sendMessage(view, objectId, "Play", duration, current);
            }
        });
        return 0;
    }


    public float getVolume() {
        // A ratio of the system music stream, not of the player's own volume. For example, level 7
        // with a maximum of 15 gives about 0.467.
        return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*1.0f/view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    public void setVolume(float v) {
        // The cast cuts off the fraction. For example, v=0.5 with a maximum of 15 gives 7.5, which
        // becomes 7. Flags of 0 mean no volume UI is shown.
        int iv =(int)(view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*v);
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , iv,0);
    }
	public void setMute(boolean m) {
		// Mutes or unmutes the whole music stream, not just this player.
		view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, m);
	}

    public void setPlaySpeed(float speed) {

        log("setPlaySpeed :" + speed);

        this.speed = speed;
        // The stored pitch is reused. For example, speed 1.5 with pitch 1 plays faster at the same
        // pitch.
        PlaybackParameters ps = new PlaybackParameters(this.speed,this.pitch);
        player.setPlaybackParameters(ps);
    }

    public void setPlayPitch(float pitch) {
        this.pitch = pitch;
        // The stored speed is reused, so changing the pitch leaves the playback rate as it was.
        PlaybackParameters ps = new PlaybackParameters(this.speed,this.pitch);
        player.setPlaybackParameters(ps);
    }
     public void setPlayEffects(float speed , float pitch) {
          this.speed = speed;
          this.pitch = pitch;
          PlaybackParameters ps = new PlaybackParameters(this.speed,this.pitch);
          player.setPlaybackParameters(ps);
       }

    public float getSpeed() {
        return speed;
    }
    public float getPitch() {
        return pitch;
    }

    /**
     * Counts the tracks of the first audio renderer, added up over all its groups; for example,
     * two groups of one track each give 2. Returns -1 when there is no player, no track mapping
     * yet (before preparation), or no audio renderer. It also caches mappedTrackInfo and rederIdx
     * for setAudioTrackByIdx.
     */
    public int getAudioTrack() {
        if (player == null)
            return -1;
        int trackCount = 0;
        mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null)
            return -1;



        int rendererCount = mappedTrackInfo.getRendererCount();
        for (int i = 0; i < rendererCount; i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                rederIdx = i;
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i) ;
                trackCount = 0;
                for (int j = 0; j < trackGroups.length; j++) {
                    TrackGroup trackGroup = trackGroups.get(j);
                    for (int idx = 0; idx < trackGroup.length; idx ++) {
                        Format format = trackGroup.getFormat(idx);
                        log("get format "  + format);
                        String mime = format.sampleMimeType;
                        //[Format(2, null, null, audio/alac, null, alac, -1, null, [-1, -1], [-1, -1], -1.0, 2, 192000, 0, null, null), 0, 0, null, null]
                        //[Format(1, null, null, audio/mp4a-latm, null, mp4a.40.2, -1, null, [-1, -1], [-1, -1], -1.0, 2, 44100, 0, null, null), 0, 0, null, null]
                        //[Format(3, null, null, video/avc, avc1.640033, mp4a.40.2, -1, 1920, 1080, -1, [-1, -1], [-1, -1], -1.0, [-1, -1, -1, -1, -1, -1, -1], -1, -1, 1, null, null), 0, 0, null, null]
                        log("getAudioTrack: trackGroup: " + trackGroup.toString());
                        log("getAudioTrack: format    : " + format.toString());
                        log("getAudioTrack: format.mimeType    : " + format.sampleMimeType);
                        log("getAudioTrack: format.id    : " + format.id);
                        log("getAudioTrack: format.lang    : " + format.language);
                        trackCount++;
                    }

                }
                // Returns at the first audio renderer, so any later audio renderers are never
                // counted.
                return trackCount;
            }
        }

        return -1;
    }
    /**
     * idx picks a track group within the cached audio renderer, and track 0 of that group is
     * played. getAudioTrack counts tracks, not groups, so idx and that count measure different
     * things. For example, idx 1 selects the first track of the second group.
     */
    public void setAudioTrackByIdx(int idx) {
        if (player == null)
            return ;
        if (trackSelector == null)
            return ;
        if (mappedTrackInfo == null) {
            getAudioTrack();
            if (mappedTrackInfo == null)
                return ;
        }
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
        // The override is tied to the current group array, so it applies only while the mapping
        // still matches these groups.
        DefaultTrackSelector.ParametersBuilder param = parametersBuilder.setSelectionOverride(rederIdx, mappedTrackInfo.getTrackGroups(rederIdx), new DefaultTrackSelector.SelectionOverride(idx, 0));
        // Setting new parameters makes the selector choose tracks again, and the override then
        // takes effect.
        trackSelector.setParameters(param);
    }

}
