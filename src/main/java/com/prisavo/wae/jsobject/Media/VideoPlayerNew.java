/*
 * Wraps an ExoPlayer SimpleExoPlayer in a script-facing video object built on IView, drawing into
 * a SurfaceView that is added to the activity's root view. _create builds the surface and player
 * on the UI thread, and the player listeners report buffering, completion, errors and subtitle
 * cues back through MessageManager, keyed by objectId and the current url. setDataSource picks a
 * media source from the URL's form (UDP, HLS, HTTP with an optional disk cache, or a local file)
 * and prepares it on the UI thread. While playing, a handler loop polls duration and position once
 * a second, and the position getters return those cached values. Track queries cache the mapped
 * audio and text groups, and the selection calls use that cache; setDataSource clears both the
 * cache and the polled values.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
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
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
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

public class VideoPlayerNew extends IView {

    /**
     * Tri-state switch: -1 means not decided yet, 0 means logging is off, 1 means it is on. It is
     * decided once, on the first log call, and then stays fixed for the life of the process.
     */
    private static int logEnabled = -1;

    /**
     * Writes message to logcat only when logging is on; the first call turns it on if a marker
     * file exists on external storage or if WaeWebChromeClient.isOutputConsoleMessage is set.
     * Later changes to either condition are never seen.
     */
    public static void log(String message){
        if ( logEnabled == -1){

            // Set to off before probing, so an exception from the file check leaves logging off
            // rather than undecided.
            logEnabled = 0;

            try {
                File file = new File("/sdcard/tva/log.videoplayer");
                if ( file.exists()){
                    logEnabled = 1;
                }
            }catch (Exception e){
            }


            // The console flag turns logging on even when the marker file is absent.
            if ( WaeWebChromeClient.isOutputConsoleMessage ){
                logEnabled = 1;
            }

            // The outcome is written with Log.d directly, so it appears once even when logging
            // ends up off.
            Log.d(VTAG, "logEnabled: "+logEnabled);
        }
        if ( logEnabled == 0){
            return;
        }

        Log.d(VTAG, message);
    }
    private static final String VTAG = "VideoPlayer";

    /**
     * The player is released and nulled before super.destory, so UI-thread runnables posted
     * earlier find player == null and do nothing.
     */
    @Override
    public void destory(){
        log("VideoPlayer destroy!");
        if ( player != null ){
            player.release();
            player = null;
        }
        super.destory();
    }
    /**
     * Public calls check this before they touch view.activity, which every UI post and handler
     * call dereferences.
     */
    boolean _has_destroied(){
        return view == null || view.activity == null;
    }

    /**
     * Set by initVideoView to the surface that the player renders into.
     */
    SurfaceView mSurfaceView;
    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;
    /**
     * Value handed to the player right after initVideoView binds the surface.
     */
    boolean playWhenReady = true;
    /**
     * Built in initVideoView from the configured player name and used by the HTTP data source
     * factories in setDataSource; it stays empty until the view is created.
     */
    String userAgent = "";
    /**
     * Created together with the player; the track methods read the mapped track info from it and
     * write selection overrides back to it.
     */
    DefaultTrackSelector trackSelector;
    /**
     * Player calls are posted to the UI thread, the same thread that created the player in
     * initVideoView. ExoPlayer expects its methods to be called on the thread whose looper it was
     * built with.
     */
    void _runOnPlayer(Runnable r){
        view.activity.runOnUiThread(r);
    }

    void _runOnUI(Runnable r){
        view.activity.runOnUiThread(r);
    }


    /**
     * Last playbackState seen by the event listener, or -1 before the first callback; isPlaying
     * compares it with STATE_READY.
     */
    int playerState = -1;


    /**
     * Returns at once and leaves the work to a UI runnable, so iview stays null until that
     * runnable has run; callers that read iview directly must not run before then.
     */
    @Override
    public void _create() {
        /* 创建 exo player */

        _runOnPlayer(new Runnable() {
            @Override
            public void run() {
                // IView.init sends "Created" only when the view was built. On an exception no
                // message is sent.
                try {
                    log("init video view ... ");
                    iview = initVideoView();
                    log("init video view : "+iview);
                }catch (Exception e){
                    log("initVideoView meet : "+e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }

            }
        });
        return;

    }


    /**
     * Must run on the UI thread because it adds a view to the root layout. The player is created
     * only while player is null, so a repeated call reuses the existing player and only rebinds it
     * to the new surface.
     */
    private View initVideoView(){

        SurfaceView surfaceView = new SurfaceView(view.activity){
        };
        surfaceView.setFocusable(false);
        surfaceView.setFocusableInTouchMode(false);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                log("surface change "+format+": "+width+":"+height+"");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });

        // Media-overlay ordering places this surface above the window's ordinary SurfaceViews,
        // while setZOrderOnTop(false) keeps it behind the window itself, so views drawn in the
        // window can appear over the video.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setZOrderOnTop(false);

        // The surface starts at 100x100 pixels; setLocation and setFullScreen give it its real
        // size and position later.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(100,100);
        view.activity.getRootView().addView(surfaceView, params);
        mSurfaceView = surfaceView;

        /** end of config view **/

        if ( player == null ){
            // This local shadows the field. The configured name is passed to Util.getUserAgent,
            // which combines it with app and platform version information to build the full user
            // agent string.
            String userAgent = WaeSettings.s().mPlayerUserAgent;

            this.userAgent = Util.getUserAgent(view.activity, userAgent);

            // Adaptive selection lets the track selector switch between renditions of different
            // bitrates inside one track group.
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();

            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            // In PREFER mode, extension renderers, when present, are tried ahead of the built-in
            // decoders.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(view.activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            DefaultLoadControl loadControl = new DefaultLoadControl(){
                @Override
                public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
                    boolean orig = super.shouldContinueLoading(bufferedDurationUs, playbackSpeed);
                    // keep loading until at least maxBufferSecond is buffered
                    if ( maxBufferSecond > 0 && bufferedDurationUs <= maxBufferSecond * 1000 * 1000){
                        return true;
                    }
                    return orig;
                }
            };

            player = ExoPlayerFactory.newSimpleInstance(view.activity, renderersFactory, trackSelector, loadControl);
            eventListener = new Player.EventListener() {

                // The parameter playWhenReady shadows the field of the same name. playerState is
                // assigned only after the switch, so inside the switch it still holds the previous
                // state; IDLE sends no message but is still recorded.
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState){
                        case Player.STATE_IDLE:
                            break;
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering");
                            break;
                        case Player.STATE_READY:
                            log("STATE_READY");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 100, "ready");
                            // READY is reported again after every rebuffer and seek;
                            // startUpdatePlayerState first removes any pending poll, so only one
                            // polling loop runs at a time.
                            startUpdatePlayerState();
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view, objectId, "Completion", url);
                            endUpdatePlayerState();
                            break;
                    }
                    playerState = playbackState;
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    log("onPlayError"+error.toString());
                    // The error text is built with toString and sent along with the current url.
                    MessageManager.sendMessage(view, objectId, "Error", url, error.toString());
                }
            };
            player.addListener(eventListener);
            // These callbacks only write to the log; nothing here resizes the surface to match the
            // video's aspect ratio.
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                    log("VideoListener video size change "+width+"x"+height+"");
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("VideoListener surface size change: "+width+"x"+height+"");
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("render start ...");
                }
            });

            player.addTextOutput(new TextOutput() {
                @Override
                public void onCues(List<Cue> list) {

                    // Only the first cue's text is forwarded. An empty cue list sends an empty
                    // string, which clears the subtitle, and a cue with null text is sent as the
                    // string "null" because of the concatenation.
                    if ( list.size() > 0 ){
                        Cue cue = list.get(0);
                        String text = "" + cue.text;
                        log("addTextOutput: textout : "+text+" ");
                        MessageManager.sendMessage(view, objectId, "UpdateSubtitle", text);
                    }else{
                        MessageManager.sendMessage(view, objectId, "UpdateSubtitle", "");
                    }

                }
            });
        }
        // Called on every initVideoView run, so a reused player always draws into the newly
        // created surface.
        player.setVideoSurfaceView(surfaceView);

        player.setPlayWhenReady(playWhenReady);

        return surfaceView;
    }

    /**
     * Delay between position polls, in milliseconds.
     */
    int updatePlayerStateInterval = 1000;
    /**
     * Duration and position are in ms and are read from the player by the poller; -1 means no
     * value has been read since the last setDataSource.
     */
    long duration = -1;
    long playtime = -1;
    /**
     * Runs on the UI handler. While the player is playing, it reads the duration once per source
     * and the position on every tick, then reschedules itself. Once the player stops playing
     * (paused, buffering, ended) it does not reschedule, and the loop stays idle until the next
     * READY restarts it.
     */
    Runnable updatePlayPosition = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (duration == -1) {
                    duration = player.getDuration();
                }

                if (player != null){
                    playtime = player.getCurrentPosition();
                }
                // Removing any pending copy before posting keeps exactly one tick queued, even if
                // startUpdatePlayerState posted another copy in the meantime.
                view.activity.uiHandler.removeCallbacks(this);
                view.activity.uiHandler.postDelayed(this, updatePlayerStateInterval);
            }
        }
    };
    /**
     * Removes any pending poll before posting, so repeated calls never stack up parallel loops.
     */
    void startUpdatePlayerState(){
        view.activity.uiHandler.removeCallbacks(updatePlayPosition);
        view.activity.uiHandler.post(updatePlayPosition);
    }
    void endUpdatePlayerState(){
        view.activity.uiHandler.removeCallbacks(updatePlayPosition);
    }

    /**
     * Set by setFullScreen and cleared by setLocation; getIsFull returns it, and setFullScreen
     * uses it to skip work when nothing would change.
     */
    boolean isFullscreen = false;
    /**
     * Static and on by default, so by default every instance goes fullscreen through a fixed
     * 1920x1080 move instead of filling its parent.
     */
    public static boolean Force_1080P_Fullscreen = true;

    /**
     * Reads iview directly, so it must run only after _create's runnable has set it. With the
     * static flag on, it calls IView.move and sets isFullscreen at once on the calling thread;
     * with the flag off, the sizing happens later in a UI runnable.
     */
    public void setFullScreen(){
        log("setFullScreen isFullscreen : "+isFullscreen+" isvisbile : "+iview.getVisibility()+" iview is："+iview);
        if ( isFullscreen && iview.getVisibility() == View.VISIBLE){
            log("setFullScreen isFullscreen , no need change ");
            return ;
        }
        log("check force 1080p is: "+Force_1080P_Fullscreen+"");
        if ( Force_1080P_Fullscreen ){
            move(0,0,1920,1080);
            isFullscreen = true;
            return ;
        }

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                log("setFullScreen setFullscreen : "+isFullscreen+" isvisbile : "+iview.getVisibility());
                if (iview.getVisibility() != View.VISIBLE) {
                    iview.setVisibility(View.VISIBLE);
                }
                int newHeight = FrameLayout.LayoutParams.MATCH_PARENT;
                int newWidth = FrameLayout.LayoutParams.MATCH_PARENT;

                log("setFullScreen setFullscreen : "+newWidth+"x"+newHeight+"");

                // Scales the view so a 1920-pixel-wide layout fits the usable window width.
                // Example: a 1920-pixel frame with xpadding 40 gives (1920 - 80) / 1920 ≈ 0.958 on
                // both axes.
                if ( Force_1080P_Fullscreen ){
                    newWidth = 1920;
                    newHeight = 1080;

                    Rect rect = new Rect();
                    view.activity.getRootView().getWindowVisibleDisplayFrame(rect);

                    float ratio = 1.0f * (rect.width() - view.activity.xpadding * 2) / newWidth;

                    log(" window metrics : "+rect.width()+"x"+rect.height()+"" +
                            " ratio: "+ratio);

                    iview.setScaleX(ratio);
                    iview.setScaleY(ratio);

                }


                log("setFullScreen setFullscreen ! "+newWidth+"x"+newHeight+"");
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) iview.getLayoutParams();
                // The existing params object is reused and changed in place; only a view without
                // params gets a new one, and setLayoutParams below applies either.
                if ( params == null ){
                    params = new FrameLayout.LayoutParams(newWidth, newHeight);
                }
                // LEFT gravity with zero margins pins the view to the top-left corner, since
                // FrameLayout places children at the top when no vertical gravity is given; this
                // undoes offsets left by an earlier setLocation.
                params.gravity = Gravity.LEFT;
                params.leftMargin = 0;
                params.topMargin = 0;

                // With the flag off these stay MATCH_PARENT, so the view fills its parent.
                params.height = newHeight;
                params.width = newWidth;


                // Both branches apply the same params; the first one also makes the view visible.
                if ( iview.getVisibility() != View.VISIBLE){
                    iview.setLayoutParams(params);
                    iview.setVisibility(View.VISIBLE);
                }else{
                    iview.setLayoutParams(params);
                }

                isFullscreen = true;
            }
        });

    }

    /**
     * The flag lasts as long as the activity window, not just this player, because nothing here
     * clears it.
     */
    public void keepScreenOn(){
        // Sets FLAG_KEEP_SCREEN_ON on the activity window.
        this.view.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Static, so one value applies to every player. Zero or a negative value leaves buffering
     * entirely to the default load control.
     */
    public static int maxBufferSecond = -1;
    public void setMaxBufferSecond(int second){
        maxBufferSecond = second;
    }
    /**
     * Sizes are in bytes, and setDataSource uses the cache only when both are above zero.
     * simpleCache is created once per process by MyCacheDataSourceFactory and then reused, so
     * later changes to cachePath or maxCacheSize do not affect a cache that already exists.
     */
    public static long maxCacheSize = -1;
    public static long maxFileSize = -1;
    public static SimpleCache simpleCache = null;
    public static String cachePath = null;
    /**
     * The size of each cache file is set to a quarter of the total, using integer division.
     * Example: 200 MB gives 50 MB per file, while 3 MB gives 0, which leaves maxFileSize at 0 and
     * makes setDataSource skip the cache.
     */
    public void setCacheSize(int cachesizeM){
        int maxfilesizeM = cachesizeM / 4;
        // This local shadows the static field. An existing exocache directory under the external
        // cache directory is preferred; otherwise the internal cache directory's exocache is used
        // and created when missing. The external directory is never created here.
        String cachePath = this.view.activity.getExternalCacheDir().getAbsolutePath() + "/exocache";
        File f = new File(cachePath);
        if (!f.isDirectory()){
            cachePath = this.view.activity.getCacheDir() + "/exocache";
            f = new File(cachePath);

            if ( !f.isDirectory() ){
                f.mkdir();
            }
        }

        setCachePathByM(cachePath, cachesizeM, maxfilesizeM);

    }
    /**
     * The 1024L factor makes the multiplication long, so 4096 MB becomes 4,294,967,296 bytes
     * instead of overflowing int.
     */
    public static void setCachePathByM(String cachePath, int cachesizeM, int maxfilesizeM){
        VideoPlayerNew.cachePath = cachePath;

        maxCacheSize = cachesizeM * 1024L * 1024;
        maxFileSize = maxfilesizeM * 1024L * 1024;
        log("setCachePath "+cachePath+":"+cachesizeM+" : "+maxfilesizeM);
        log("setCachePath "+cachePath+":"+maxCacheSize+" : "+maxFileSize);
    }

    /**
     * The source now loaded, included in every message the player listeners send.
     */
    String url = null;
    public void setDataSource(String url1){
        // Clear the cached duration, position and tracks before anything else, so values from the
        // previous stream are never reported for the new one; polling stops once view.activity is
        // known to be there.
        duration = -1;
        playtime = -1;
        audioTrackGroup = subtitleTrackGroup = null;
        audioTrackGroupIdx = subtitleTrackGroupIdx = -1;

        log("setDataSource "+url1+" iview is "+iview);
        // The cached values are cleared even when this returns early, but nothing else changes.
        if ( _has_destroied() ) {
            log("setDataSource since mediaplayer has be destoried!");
            return ;
        }
        endUpdatePlayerState();
        url = url1;

        Uri uri = Uri.parse(url1);

        final MediaSource mediaSource;
        /* prepare resource */
        if ( url1.contains("udp://")){
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    // A new UDP source is created for each request, with a 2000-byte maximum
                    // packet size and a 100000 ms socket timeout.
                    return new UdpDataSource(2000, 100000);
                }
            };
            // The default extractors work out the container format by sniffing the received bytes,
            // since a UDP stream carries no file extension.
            DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
            mediaSource = new ExtractorMediaSource.Factory(factory).setExtractorsFactory(defaultExtractorsFactory).createMediaSource(uri);
        }else if( !url1.contains("file://") && url1.contains("://")){
            if (url1.contains(".m3u8")) {
                // HLS uses the shared static BANDWIDTH_METER for both the factory and the HTTP
                // source, so adaptive selection sees measured throughput; these HTTP requests use
                // the library's default timeouts.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity, BANDWIDTH_METER,
                        new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            }else{
                DataSource.Factory factory = null;
                log("setDataSource maxFileSize "+maxFileSize+" maxCacheSize "+maxCacheSize);
                // The cache is used only after setCacheSize or setCachePathByM has given both
                // sizes positive values. Example: setCacheSize(100) gives 100 MB in total and 25
                // MB per cache file.
                if (  maxFileSize > 0 && maxCacheSize > 0 ){
                    MyCacheDataSourceFactory dataSourceFactory = new MyCacheDataSourceFactory(
                            this.view.activity, maxCacheSize, maxFileSize, userAgent);
                    factory = dataSourceFactory;
                }else{
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    // The uncached HTTP source uses 8000 ms connect and read timeouts and follows
                    // redirects that switch between http and https.
                    factory = new DefaultDataSourceFactory(view.activity.getApplicationContext(), bandwidthMeter
                            , new DefaultHttpDataSourceFactory(userAgent, 8000, 8000, true));
                }
                mediaSource = new ExtractorMediaSource.Factory(factory).createMediaSource(uri);
            }

        }else {
            if ( ! url1.contains("://") ){
                uri = Uri.parse("file://"+url1);
            }
            final FileDataSource fileDataSource = new FileDataSource();
            // The file is opened and closed now, and a failure is only logged. The factory below
            // returns this same instance on every call instead of a new one.
            try {
                fileDataSource.open(new DataSpec(uri));
                fileDataSource.close();
            } catch (FileDataSource.FileDataSourceException e) {
                log("local url meed error!"+e.getLocalizedMessage());
            }

            DataSource.Factory fileFactory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return fileDataSource;
                }
            };

            // The event handler and listener are null, so this source reports no load events.
            mediaSource = new ExtractorMediaSource(
                    uri,
                    fileFactory,
                    new DefaultExtractorsFactory(), null, null);
        }

        // The view is made visible even if the player turns out to be missing below.
        view.activity.runOnUiThread(new Runnable() {//切换到ui线程
            @Override
            public void run() {
                if (iview.getVisibility() != View.VISIBLE){
                    iview.setVisibility(View.VISIBLE);
                }

                // player is null before initVideoView has run or after destory; the prepared
                // source is then dropped without a message.
                if ( player == null ){
                    return;
                }

                // Preparing a new source replaces whatever was loaded before, and playback then
                // starts as soon as the player reaches READY, whatever the playWhenReady field
                // holds.
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
                // This is sent right after prepare, before the poller has read a duration.
                // getDuration therefore reports -1 here.
                MessageManager.sendMessage(view, objectId, "Prepared", url, getDuration(), getVolume());
            }
        });

    }

    /**
     * setDataSource already prepares the player, so both prepare variants only write a log line.
     */
    public void prepare() {
        log("prepare needn't ");
    }

    public void prepareAsync() {
        log("prepareAsync needn't ");
    }


    /**
     * Setting playWhenReady resumes from the current position; the READY callback then restarts
     * position polling.
     */
    public void start(){
        if ( _has_destroied()) {
            return ;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( player == null ){
                    return;
                }
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        });

    }
    public void resume(){
        start();
    }

    /**
     * The player stays in READY with playWhenReady false, so isPlaying turns false and the
     * poller's next tick stops rescheduling, which freezes the cached position at its last value.
     */
    public void pause(){
        if ( _has_destroied() ) {
            return ;
        }
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( player == null ){
                    return;
                }
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        });

    }
    /**
     * player.stop moves the player to IDLE but keeps it, so a later setDataSource can prepare it
     * again; the IDLE state also makes isPlaying false.
     */
    public void stop(){
        if ( _has_destroied() ){
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( player != null){
                    player.stop();
                }
            }
        });

    }

    /**
     * The answer arrives asynchronously as a GetStatus message. Paused, buffering, idle and ended
     * all report "Stopped"; iview being null is treated like a destroyed view.
     */
    public void checkStatus(){
        if (view == null || view.activity == null || iview == null ){
            MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
            return ;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( player == null){
                    MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                }else{
                    boolean ret = isPlaying();
                    if ( ! ret ){
                        MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
                    }else{
                        MessageManager.sendMessage(view, objectId, "GetStatus", "Playing");
                    }
                }
            }
        });

    }

    /**
     * Takes the target position in ms. playtime is not updated here; it changes on the next poll
     * after the player is READY again.
     */
    public void seekTo(final int ms){
        if ( _has_destroied() ){
            return;
        }

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if ( player == null ){
                    return;
                }
                player.seekTo(ms);
            }
        });
    }

    public boolean isPlaying(){
        // True only in STATE_READY while not paused; buffering, idle and ended count as not playing.
        return playerState == Player.STATE_READY && player != null && player.getPlayWhenReady();
    }

    /**
     * Converts the polled ms to seconds, e.g. 12345 ms gives 12.345. Before the first poll this
     * gives -0.001; after destruction it gives -1, so getCurrentPosition then reports -1000 rather
     * than -1.
     */
    public float getPlaytime(){
        if(_has_destroied()){
            return -1;
        }
        return playtime/1000.0f;
    }

    public int getCurrentPosition(){
        // The position from the last poll in ms; -1 before the first poll.
        return Math.round(getPlaytime() * 1000);
    }

    /**
     * postAtFrontOfQueue runs this ahead of work already queued on the UI handler, such as a
     * pending poll. It sends the cached position and duration in ms, along with the two caller
     * values unchanged.
     */
    public void notifyPlayingInfo(final String identification, final String argu1){
        view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("CURRENT_POSITION", getCurrentPosition());
                    json.put("DURATION", getDuration());
                    MessageManager.sendMessage(view, objectId, "ShowPlayingInfo", json.toString(), identification, argu1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void measumePlayedTime(){
        log("unsed measumePlayedTime");
    }

    /**
     * Seconds from the polled duration. getDuration turns it back into ms, giving -1 before the
     * first poll and -1000 after destruction.
     */
    public float getTotaltime(){
        if (_has_destroied()){
            return -1;
        }
        return duration/1000.0f;
    }

    public int getDuration(){
        return Math.round(getTotaltime() * 1000);
    }

    public void setLooping(boolean looping){
        log("unused setLooping");
    }

    /**
     * Returns the system music volume as a fraction of its maximum, e.g. index 7 of 15 gives about
     * 0.467, or 0 when no audio manager is present. Like the other volume methods, this works on
     * the global STREAM_MUSIC stream rather than on the player.
     */
    public float getCurrentVolume(){
        if ( view.activity.application == null ){
            return 0;
        }
        if ( view.activity.application.audioManager == null){
            return 0;
        }

        AudioManager audioManager = view.activity.application.audioManager;
        int usedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return usedVolume * 1.0f / maxVolume;
    }

    /**
     * The target index is truncated, so 0.5 with a maximum of 15 gives 7; flags of 0 change the
     * volume without showing the system volume panel.
     */
    public void setCurrentVolume(float volumePercentage){
        if ( view.activity.application == null ){
            return;
        }
        if ( view.activity.application.audioManager == null){
            return;
        }

        AudioManager audioManager = view.activity.application.audioManager;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int toVolume = (int) (maxVolume * volumePercentage);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toVolume, 0);
    }

    /**
     * setStreamMute affects the whole music stream, not just this player.
     */
    public void setMute(boolean isMute){
        if ( view.activity.application == null ){
            return;
        }
        if ( view.activity.application.audioManager == null){
            return;
        }
        view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
    }
    public boolean isLooping(){
        return false;
    }

    public int getBufferPercentage(){
        log("getBufferPercentage is unimplemented ");
        return 0;
    }

    /**
     * Returns the raw stream index, not a percentage. It is the only volume method that also
     * guards against a missing view or activity, and it is the one used in the Prepared message.
     */
    public int getVolume(){
        if ( view == null || view.activity == null){
            return 0;
        }

        if ( view.activity.application == null ){
            return 0;
        }

        if ( view.activity.application.audioManager == null){
            return 0;
        }

        return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume(){
        if ( view.activity.application == null ){
            return 0;
        }

        if ( view.activity.application.audioManager == null){
            return 0;
        }

        return view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Moves the stream one index step, e.g. from 7 to 8, without showing the system panel;
     * turnDownVolume below moves it one step down the same way.
     */
    public void turnUpVolume(){
        if ( view.activity.application == null ){
            return;
        }

        if ( view.activity.application.audioManager == null){
            return ;
        }

        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,this.getVolume()+1, 0);
    }

    public void turnDownVolume(){
        if ( view.activity.application == null ){
            return;
        }

        if ( view.activity.application.audioManager == null){
            return ;
        }

        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,this.getVolume()-1, 0);
    }

    public void setVolume(int precentage){
        log("unused setVolue");
    }

    /**
     * Takes a whole-number percentage, e.g. 50 becomes 0.5, which is index 7 when the maximum is
     * 15.
     */
    public void setVolumeWithPercentage(int percentage){
        setCurrentVolume(percentage / 100.0f);
    }

    public void setSoundOff(){
        setMute(true);
    }

    public void setSoundOn(){
        setMute(false);
    }

    public void setOnCompletionListener(){
        log("unused setOnCompletionListener ");
    }

    public void setOnBufferingUpdateListener(){
        log("unused setOnBufferingUpdateListener ");
    }

    public void setOnErrorListener(){
        log("unused setOnErrorListener ");
    }

    public void setVideoViewScale(int scaleWidth){
        log("unused setVideoViewScale ");
    }

    public void seekToWithPercentage(int percentage){
        log("unused seekToWithPercentage in Js Thread , start running . precentage"+percentage+"");
    }



    public String getPlayList(){
        log("unused getPlayList");
        return "";
    }

    public void play(int idx){
        log("unused play");
    }

    public void addPlayItem(int idx, String m3uLink) {
        log("unused addPlayItem");
    }

    public void appendPlayItem(String m3uLink) {
        log("unused appendPlayItem");
    }

    public void exec(final String... args){
        log("function VideoPlayer.exec isn't implemented  ");
    }

    private void resetVideoPlayerGlobDate(){
        log("unused resetVideoPlayerGlobDate  ");

    }
    private void resetVideoPlayerUI(){
        log("unused resetVideoPlayerUI  ");
    }

    @Override
    public void show(){
        show(false);
    }

    /**
     * Static and true by default, so every track query returns -1, "" or false for all instances
     * until enableExtraTrack(true) is called.
     */
    public static boolean diable_extra_track = true;
    public void enableExtraTrack(boolean enable)
    {
        diable_extra_track = ! enable;
    }

    /**
     * Shared by every instance and used by the HLS source path.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * These capability answers are constant and do not depend on the loaded stream.
     */
    public boolean canPause() {return true;}
    public boolean canSeekBackward() {return true;}
    public boolean canSeekForward() {return true;}

    /**
     * Always reports a single part at index 0.
     */
    public int getCurrentIndex(){
        return 0;
    }

    public int getTotalParts(){
        return 1;
    }

    /**
     * Logs the renderer type and every track format for each renderer known to the track selector;
     * it has output only once a source is prepared.
     */
    public void debugTrackInfo(){
        log("getAudioTrackLength: player is: "+player);
        if (player == null){
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector.getCurrentMappedTrackInfo();
        log("getAudioTrackLength: mappedAudioTrackInfo : "+mappedTrackInfo);
        int count = mappedTrackInfo.getRendererCount();
        for ( int i = 0 ; i< count; ++i) {
            int type = mappedTrackInfo.getRendererType(i);
            log("TrackInfo: " + (i) + " type : " + type);
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            audioTrackGroup = trackGroups;
            for (int j = 0; j < trackGroups.length; ++j){
                TrackGroup trackGroup = trackGroups.get(j);
                log("found TrackGroup " + j + " : " + trackGroup + " : " + trackGroup.length);
                for (int k = 0; k < trackGroup.length; k++) {
                    Format f = trackGroup.getFormat(k);
                    log("get format " + f);
                    log("getAudioTrack: trackGroup: "+trackGroup.toString());
                    log("getAudioTrack: format    : "+f.toString());
                    log("getAudioTrack: format.mimeType    : "+f.sampleMimeType);
                    log("getAudioTrack: format.id    : "+f.id);
                    log("getAudioTrack: format.lang    : "+f.language);
                }
            }
        }
    }

    /**
     * Groups for the first audio renderer and that renderer's index, filled by getAudioTrackLength
     * and used by the audio language and selection calls.
     */
    TrackGroupArray audioTrackGroup = null;
    int audioTrackGroupIdx = -1;
    /**
     * Returns -1 when tracks are disabled, no player exists, or track info is not ready before
     * prepare completes. The first successful call caches the audio groups; every call returns
     * their count, until setDataSource clears that cache.
     */
    public int getAudioTrackLength(){
        log("getAudioTrackLength: player is: "+player);
        if (player == null){
            return -1;
        }
        if ( diable_extra_track ){
            return -1;
        }

        if ( audioTrackGroup != null ){
            return audioTrackGroup.length;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector.getCurrentMappedTrackInfo();
        log("getAudioTrackLength: mappedAudioTrackInfo : "+mappedTrackInfo);

        if ( mappedTrackInfo == null ){
            return -1;
        }

        int count = mappedTrackInfo.getRendererCount();
        // The first renderer of audio type wins, and its group count is returned. Example:
        // renderers video, audio and text select index 1. When no renderer plays audio, the result
        // is -1 and nothing is cached.
        for ( int i = 0 ; i< count; ++i) {
            int type = mappedTrackInfo.getRendererType(i);
            log("TrackInfo: " + (i) + " type : " + type);
            if (type != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            audioTrackGroupIdx = i;
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            audioTrackGroup = trackGroups;
            for (int j = 0; j < trackGroups.length; ++j){
                TrackGroup trackGroup = trackGroups.get(j);
                log("found TrackGroup " + j + " : " + trackGroup + " : " + trackGroup.length);
                for (int k = 0; k < trackGroup.length; k++) {
                    Format f = trackGroup.getFormat(k);
                    log("get format " + f);
                    log("getAudioTrack: trackGroup: "+trackGroup.toString());
                    log("getAudioTrack: format    : "+f.toString());
                    log("getAudioTrack: format.mimeType    : "+f.sampleMimeType);
                    log("getAudioTrack: format.id    : "+f.id);
                    log("getAudioTrack: format.lang    : "+f.language);
                }
            }
            return audioTrackGroup.length;
        }


        return -1;
    }

    /**
     * Needs the cache filled by getAudioTrackLength first. The first format of each group stands
     * for the whole group, and the language comes back null when the stream declares none.
     */
    public String getAudioTrackLanguage(int trackIdx){
        if ( diable_extra_track ){
            return "";
        }
        if ( audioTrackGroup == null ){
            return "";
        }

        if ( trackIdx >= audioTrackGroup.length || trackIdx < 0){
            return "";
        }

        TrackGroup trackGroup = audioTrackGroup.get(trackIdx);
        if ( trackGroup == null ){
            return "";
        }
        Format f = trackGroup.getFormat(0);
        return f.language;
    }

    /**
     * Needs the groups and renderer index cached by getAudioTrackLength. With fewer than two
     * groups there is nothing to switch to, so it refuses. Otherwise it overrides the audio
     * renderer to track 0 of group trackidx, and setParameters applies that to the running player.
     */
    public boolean selectAudioTrackByIdx(int trackidx){
        if ( diable_extra_track ){
            return false;
        }
        if ( audioTrackGroupIdx == -1 ){
            return false;
        }

        if ( audioTrackGroup == null ){
            return false;
        }

        if ( audioTrackGroup.length == 0 || audioTrackGroup.length == 1){
            return false;
        }


        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters()
                .setSelectionOverride(audioTrackGroupIdx, audioTrackGroup, new
                        DefaultTrackSelector.SelectionOverride(trackidx, 0));
        trackSelector.setParameters(builder);

        return true;
    }


    /**
     * Groups for the text renderer and that renderer's index, filled by getSubtitleTrackLength.
     */
    int subtitleTrackGroupIdx = -1;
    TrackGroupArray subtitleTrackGroup = null;
    /**
     * Unlike the audio version, every renderer is scanned, so when several render text the last
     * one sets the cached index, the groups and the returned count. Example: video, audio and a
     * text renderer with 3 groups returns 3; a stream without text returns -1.
     */
    public int getSubtitleTrackLength(){
        int trackLength = -1;
        if ( diable_extra_track ){
            return -1;
        }
        if(player == null){
            return -1;
        }
        if ( subtitleTrackGroup != null ){
            return subtitleTrackGroup.length;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                trackSelector.getCurrentMappedTrackInfo();

        if ( mappedTrackInfo == null ){
            return -1;
        }

        int count = mappedTrackInfo.getRendererCount();
        for ( int i = 0 ; i< count; ++i) {
            int type = mappedTrackInfo.getRendererType(i);
            log("getSubtitleTrackLength check track: idx "+i+" type: "+type);
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);

            if ( type == C.TRACK_TYPE_TEXT){
                trackLength = trackGroups.length;
                subtitleTrackGroupIdx = i;
                subtitleTrackGroup = trackGroups;
                for (int j = 0; j < trackGroups.length; ++j){
                    TrackGroup trackGroup = trackGroups.get(j);
                    log("check track: idx " + i + "  TrackGroup " + j + " : " + trackGroup);
                    for (int k = 0; k < trackGroup.length; k++) {
                        Format f = trackGroup.getFormat(k);
                        log("get format " + f);
                        log("check track: trackGroup: "+trackGroup.toString());
                        log("check track: format    : "+f.toString());
                        log("check track: format.mimeType    : "+f.sampleMimeType);
                        log("check track: format.id    : "+f.id);
                        log("check track: format.lang    : "+f.language);
                    }
                }
            }
        }

        return trackLength;
    }

    /**
     * Needs the cache from getSubtitleTrackLength and reads the first format of the chosen group.
     */
    public String getSubtitleTrackLanguage(int trackIdx){
        if ( diable_extra_track ){
            return "";
        }
        if ( subtitleTrackGroup == null ){
            return "";
        }

        if ( trackIdx >= subtitleTrackGroup.length || trackIdx < 0){
            return "";
        }
        TrackGroup trackGroup = subtitleTrackGroup.get(trackIdx);
        Format f = trackGroup.getFormat(0);
        return f.language;
    }

    /**
     * A single subtitle group is accepted here, while audio selection needs at least two. The
     * override selects track 0 of group trackidx on the cached text renderer.
     */
    public boolean selectSubtitleTrackByIdx(int trackidx){
        if ( diable_extra_track ){
            return false;
        }
        log("selectSubtitleTrackByIdx: "+trackidx);
        if ( subtitleTrackGroupIdx == -1 ){
            return false;
        }

        if ( subtitleTrackGroup == null ){
            return false;
        }

        if ( subtitleTrackGroup.length == 0){
            return false;
        }

        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters()
                .setSelectionOverride(subtitleTrackGroupIdx, subtitleTrackGroup, new
                        DefaultTrackSelector.SelectionOverride(trackidx, 0));
        trackSelector.setParameters(builder);

        return true;
    }


    /**
     * Unlike the transport calls, this runs on the caller's thread instead of being posted to the
     * UI thread; it returns false only when no player exists.
     */
    public boolean setPlaySpeed(float speed){
        log("setPlaySpeed: "+speed);

        if ( player == null ){
            return false;
        }
        log("setPlaySpeed !!: "+speed);
        PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        player.setPlaybackParameters(playbackParameters);
        return true;
    }

    public void getDensity(int w, int h, int x, int y) {
        log("getDensity unused!");
    }

    public void setMaxFreezeCount(int count) {
        log("setMaxFreezeCount unused!");
    }

    public void startFreezeChecker(){
        log("startFreezeChecker unused!");
    }
    public void stopFreezeChecker(){
        log("stopFreezeChecker unused!");
    }

    public void initview() {
        log("initview unused!");
    }

    public boolean getIsFull(){
        return this.isFullscreen;
    }

    public boolean setVolume(float left, float right) {
        log("setVolume unused left right!");
        return false;
    }

    public void BufferSwitch(int state) {
        log("BufferSwitch unused !");
    }

    public void setOnTop(boolean onTop) {
        log("unused setOnTop: "+onTop+"");
    }

    public void getSize() {
        log("getSize unused !");
    }

    public void enableTouchMessage(boolean enable) {
        log("enableTouchMessage unused !");
    }

    public void enableKeyMessage(boolean enable) {
        log("enableKeyMessage unused !");
    }

    public void showPlayerStatusInfo(String info, int millis) {
        log("showPlayerStatusInfo unused !");
    }

    public void hidePlayerStatusInfo() {
        log("hidePlayerStatusInfo unused !");
    }

    /**
     * Passes position and size to IView.move in (x, y, width, height) order and clears
     * isFullscreen, so the next setFullScreen call does its work again.
     */
    public void setLocation(int width, int height, int x, int y) {
        log("setLcation: "+width+"x"+height+"");
        move(x,y,width, height);
        isFullscreen = false;
    }

    /**
     * Maps the flag onto IView's show(false) and hide.
     */
    public void setVisible(boolean visible) {
        if (visible) this.show(false); else hide();
    }

    void init_track_info(){
    }

    public void addSubtitle(String subtitle) {
        log("addSubtitle unsed: ");
    }

    public void setPsidMode(boolean enbabled) {
        log("setPsidMode unsed: ");
    }
    void cleanOKLisener(){
        log("cleanOKLisener unsed: ");
    }

    /**
     * Each createDataSource returns a CacheDataSource over the shared static simpleCache. It reads
     * cached spans from disk, fetches the rest over HTTP and writes what it fetches through a
     * CacheDataSink, which splits a resource larger than maxFileSize across several cache files.
     */
    public static class MyCacheDataSourceFactory implements DataSource.Factory {
        private final Context context;
        private final long maxCacheSize;
        private final long maxFileSize;
        private final DefaultDataSourceFactory defaultDatasourceFactory;

        /**
         * The HTTP upstream uses 8000 ms connect and read timeouts, follows cross-protocol
         * redirects and reports throughput to its own bandwidth meter.
         */
        MyCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize, String userAgent) {
            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            defaultDatasourceFactory = new DefaultDataSourceFactory(this.context,
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, 8000, 8000, true));
        }

        @Override
        public DataSource createDataSource() {
            log("createDataSource cachePath "+cachePath);
            // Falls back to the internal cache directory and writes the result into the static
            // field, so later factories use the same path.
            if ( cachePath == null){
                cachePath = this.context.getCacheDir().getAbsolutePath();
            }
            // The cache and its LRU evictor are created only once per process; a factory built
            // later with a different maxCacheSize still uses the first evictor's limit.
            if ( simpleCache == null ){
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
                simpleCache = new SimpleCache(new File(cachePath, "media"), evictor);
            }
            // BLOCK_ON_CACHE makes a read wait while another reader holds the same span, and
            // IGNORE_CACHE_ON_ERROR bypasses the cache for the rest of a request after a cache
            // error.
            return new CacheDataSource(
                    simpleCache,
                    defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(),
                    new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                    null);
        }
    }


}
