/*
 * Shows video from a URL in a surface view laid over the activity's root view, and gives script
 * objects playback control through an ExoPlayer instance. _create builds the surface and the
 * player on the activity's UI thread. setDataSource then picks an HLS, cached progressive or plain
 * progressive source, prepares it and reports "Prepared". Player state changes and errors go out
 * as "BufferingUpdate", "Completion" and "Error" messages. Control methods post their work to the
 * UI thread, and getters block the caller until the UI thread has read the player. The playback
 * methods first check that the view and its activity still exist, so after destory they do nothing
 * or return -1 or false.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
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
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class  EVideoPlayerNew extends IView {
    private static final String VTAG = "EVideoPlayer";
    /**
     * Three-state logging switch: -1 not yet decided, 0 off, 1 on. It is decided on the first log
     * call and never checked again, so creating the marker file or setting the console flag later
     * has no effect while the process runs.
     */
    private static int logEnabled = -1;
    public static void log(String msg) {
        if(logEnabled == -1){
            logEnabled = 0;
            try{
                // Either the marker file or the console-output flag turns logging on; an exception
                // while checking the file leaves it off.
                if( new File("/sdcard/tva/log.videoplayer").exists()){
                    logEnabled = 1;
                }
            }catch ( Exception e ){}

            if(WaeWebChromeClient.isOutputConsoleMessage){
                logEnabled = 1;
            }
            Log.d(VTAG , "logEnabled: " + logEnabled);
        }
        if(logEnabled == 0){
            return ;
        }
        Log.d(VTAG , msg);
    }

    /**
     * Surface the player renders into; initVideoView also returns it, and it becomes iview.
     */
    SurfaceView mSurfaceView;

    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;
    /**
     * Applied to the player when the view is built; setDataSource and start set the player's flag
     * to true whatever this field holds.
     */
    boolean playWhenReady = true;
    /**
     * Built in initVideoView and empty until then; setDataSource passes it to every HTTP source it
     * creates.
     */
    String userAgent = "";
    boolean isFullscreen = false;
    /**
     * Last URL given to setDataSource, attached to every message the player listener sends.
     */
    String url = null;

    /**
     * Shared by all instances and used only for HLS sources.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Caching of non-HLS URLs is on only when both limits are above zero; the default -1 leaves it
     * off. Both are static, so values set once apply to every player that loads afterwards.
     */
    public static long maxCacheSize = -1;
    public static long maxFileSize = -1;
    
    /**
     * Data-source factory that reads through a disk cache kept in the "media" folder of the app
     * cache directory, with the default HTTP-capable source as upstream.
     */
    public static class MyCacheDataSourceFactory implements DataSource.Factory {
        private final Context context;
        private final DefaultDataSourceFactory defaultDatasourceFactory;
        private final long maxFileSize, maxCacheSize;
        /**
         * One cache for the whole process. The first createDataSource call creates it and later
         * calls reuse it, so its eviction limit comes from that first call; evictors built on
         * later calls are discarded.
         */
        public static SimpleCache simpleCache = null;

        MyCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize, String uaString) {
            super();
            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            defaultDatasourceFactory = new DefaultDataSourceFactory(context,
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(uaString, bandwidthMeter));
        }

        @Override
        public DataSource createDataSource() {
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);

            if (simpleCache == null) {
                simpleCache = new SimpleCache(new File(context.getCacheDir(), "media"), evictor);
            }

            // Cached reads use a file source, and writes go through a sink that splits cached data
            // into files of at most maxFileSize bytes. FLAG_BLOCK_ON_CACHE makes a reader wait
            // while another holds the same cached span. FLAG_IGNORE_CACHE_ON_ERROR reads straight
            // from upstream after a cache read error.
            return new CacheDataSource(simpleCache, defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                    null
            );
        }
    }

    /**
     * Releases the player, then IView removes the surface view from the root view.
     */
    @Override
    public void destory() {
        log("VideoPlayer destroy!");

        // Nulling the field makes any runnable still queued on the UI thread return without
        // touching the released player.
        if( player!= null ){
            player.release();
            player = null;
        }
        super.destory();
    }

    boolean _has_destroied(){
        // The view or its activity being gone counts as destroyed; each guard placed before code
        // that uses view.activity relies on this.
        return view == null || view.activity == null ;
    }
    /**
     * Both helpers post to the activity's UI thread, so the "player thread" is the UI thread;
     * runOnUiThread runs the action at once when the caller is already on that thread.
     */
    void _runOnPlayer(Runnable r){
        view.activity.runOnUiThread(r);
    }
    void _runOnUI(Runnable r){
        view.activity.runOnUiThread(r);
    }
    /**
     * Runs c on the player's thread and waits for its result, so getters read the player there.
     */
    <T> T _getOnPlayer(Callable<T> c){
        // Called from the UI thread, the task runs inline before get returns. From another thread,
        // get blocks until the UI thread has run it. An exception from c, or an interrupt, comes
        // out as a RuntimeException.
        FutureTask<T> task = new FutureTask<T>(c);
        _runOnPlayer(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void _create() {
        // IView.init sends "Created" only when the view was built. On an exception it is logged and
        // nothing is sent.
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result becomes iview; after an exception iview keeps its previous value.
                    iview = initVideoView();
                }catch ( Exception e ){
                    log("initVideoView meet : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return ;
                }
                if( iview  == null ){
                    return ;
                }
            }
        });
    }

    private View initVideoView( ) {

        // Each call makes a new surface, but the player below is built only when absent, so a
        // rebuild binds the existing player to the new surface.
        mSurfaceView = new SurfaceView(view.activity );

        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback(){

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });

        // Media-overlay ordering keeps the surface above other surface views but behind the
        // window's own content.
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);

        // Starts at 100 by 100 pixels; setFullScreen later stretches it to fill the parent.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(100, 100);

        view.activity.getRootView().addView(mSurfaceView, param);


        if(player == null ){
            String userAgentFromSetting = WaeSettings.s().mPlayerUserAgent;
            // Util.getUserAgent combines the configured name with app and platform details.
            userAgent = Util.getUserAgent(view.activity, userAgentFromSetting);

            player = new SimpleExoPlayer.Builder(view.activity.getApplicationContext()).build();

            eventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The callback fires when either playWhenReady or the playback state changes,
                    // so pausing or resuming while ready sends another BufferingUpdate of 100
                    // "ready". Buffering reports 0; idle sends nothing.
                    switch (playbackState){
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view , objectId , "BufferingUpdate" , url, 0, "buffering");
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view , objectId , "Completion" , url);
                            break;
                        case Player.STATE_READY:
                            log("STATE_READY");
                            MessageManager.sendMessage(view , objectId , "BufferingUpdate" , url, 100, "ready");
                            break;
                        case Player.STATE_IDLE:
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    log("onPlayError" + e.toString());
                    MessageManager.sendMessage(view , objectId , "Error" , url, e.toString());
                }
            };
            player.addListener(
                    eventListener
            );

            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("video size change " + width + "x" + height);
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("sufacesize change: " + width + "x" + height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("render start ...");
                }
            });
        }
        player.setVideoSurfaceView(mSurfaceView);

        player.setPlayWhenReady(playWhenReady);

        return mSurfaceView;
    }

    public void setFullScreen(){
        log("setFullScreen isFullscreen : "+ isFullscreen + " isvisbile : " + iview.getVisibility() );

        // Nothing to do when already full screen and visible; a hidden full-screen view falls
        // through so it is shown again.
        if( isFullscreen && iview.getVisibility() == View.VISIBLE ){
            return ;
        }

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if( iview.getVisibility() != View.VISIBLE){
                    iview.setVisibility(View.VISIBLE);
                }

                // Params set in initVideoView are edited in place; the 100 by 100 fallback is only
                // for a view without params, and the lines below overwrite it at once.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iview.getLayoutParams();
                if( params == null ){
                    params = new FrameLayout.LayoutParams(100, 100);
                }
                params.leftMargin = 0;
                params.topMargin = 0;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;

                // Resets any earlier scaling so the view shows at its laid-out size.
                iview.setScaleX(1);
                iview.setScaleY(1);

                log("setFullScreen: scale " + iview.getScaleX() + " : " + iview.getScaleY());

                if(iview.getVisibility() != View.VISIBLE){
                    iview.setLayoutParams(params);
                    iview.setVisibility(View.VISIBLE);
                }
                else {
                    iview.setLayoutParams(params);
                }
                // Set on the UI thread after the layout is applied, while the early-return check
                // reads it on the calling thread.
                isFullscreen = true;
            }
        });
    }
    public void keepScreenOn(){
        // Keeps the whole activity window awake, whether or not anything plays; nothing here
        // clears the flag.
        view.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void setDataSource( String url){
        log("setDataSource " + url);
        if( _has_destroied() ){
            log("setDataSource since mediaplayer has be destoried!");
            return ;
        }

        // Visibility is read on the calling thread; only the change is posted.
        if(iview.getVisibility() != View.VISIBLE) {
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE);
                }
            });
        }

        this.url = url;

        Uri uri = Uri.parse(url);

        MediaSource mediaSource = null;
        // ".m3u8" anywhere in the string, query included, selects HLS, and HLS sources are never
        // cached.
        if( url.contains(".m3u8")){
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity, BANDWIDTH_METER,
                    new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));

            mediaSource  = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        else {
            // For example, maxCacheSize of 200 MB and maxFileSize of 10 MB give a cached
            // progressive source; either one left at -1 gives the plain one. A new factory is made
            // on each call, but all of them share the static cache.
            if(maxFileSize > 0 && maxCacheSize > 0){
                MyCacheDataSourceFactory dataSourceFactory = new MyCacheDataSourceFactory(view.activity ,
                        maxCacheSize, maxFileSize, userAgent);

                mediaSource =  new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            }
            else {
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(view.activity.getApplicationContext(),userAgent);

                mediaSource =  new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

            }

        }
        // Copied to a final local so the anonymous runnable can capture it.
        final MediaSource mediaSource1 = mediaSource;

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( player == null ){
                    return;
                }
                // prepare replaces any source loaded before, so calling setDataSource again
                // switches media and also restarts a stopped player.
                player.prepare(mediaSource1);

                player.setPlayWhenReady(true);
                // Sent right after prepare, before loading; the duration is then usually still
                // unknown, reported as 0.
                MessageManager.sendMessage(view, objectId, "Prepared" ,EVideoPlayerNew.this.url ,getDuration(), getVolume());

            }
        });
    }
    public void start(){
        if( _has_destroied() ){
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( player == null ){
                    return;
                }
                // Only sets the play flag; a player without a prepared source stays idle.
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        });
    }

    public void pause(){
        if( _has_destroied() ){
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( player == null ){
                    return;
                }
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        });
    }
    public void stop(){
        if( _has_destroied() ){
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( player == null ){
                    return;
                }
                // Drops the loaded media and leaves the player idle; start alone does not resume
                // it, and setDataSource must prepare again.
                player.stop();
            }
        });

        return ;
    }

    public void seekTo(final int timeMs){
        if( _has_destroied() ){
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( player == null ){
                    return;
                }
                // The int milliseconds widen to the player's long position.
                player.seekTo(timeMs);
            }
        });

    }
    public boolean isPlaying(){
        if( _has_destroied() ){
            return false;
        }
        return _getOnPlayer(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if( player == null ){
                    return false;
                }
                int playbackState = player.getPlaybackState();
                // Buffering counts as not playing, even when playback is requested.
                return player.getPlayWhenReady() && (playbackState == Player.STATE_READY);
            }
        });
    }
    /**
     * -1 after destroy; otherwise milliseconds as a float (a duration not yet known is 0).
     */
    public float getCurrentPosition(){
        if( _has_destroied() ){
            return -1;
        }
        return _getOnPlayer(new Callable<Float>() {
            @Override
            public Float call() {
                return player == null ? -1 : (float)player.getCurrentPosition();
            }
        });
    }
    public float getDuration(){
        if( _has_destroied() ){
            return -1;
        }
        return _getOnPlayer(new Callable<Float>() {
            @Override
            public Float call() {
                // The player reports an unknown duration as a negative value, which is clamped to
                // 0 here; -1 is kept for destroyed or no player.
                return player == null ? -1 : (float)Math.max(0, player.getDuration());
            }
        });
    }

    public float getVolume(){
        // The device's music stream level as a fraction: level 7 of a maximum 15 gives about 0.47.
        // It is not a per-player volume.
        return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f / view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    public void setVolume(float volume){

        // Example: 0.5 with a maximum of 15 gives 7.5, truncated to 7. This sets the system music
        // stream for every app, and flags 0 means no volume UI is shown.
        int vInt = (int) (view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume);

        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vInt,0 );
    }
    public void setMute(boolean mute){
        // Mutes or unmutes the whole music stream, not only this player.
        view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

}
