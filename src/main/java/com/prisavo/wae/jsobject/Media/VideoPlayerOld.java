/*
 * Drives one PrisavoVideoView for a script-facing object and turns calls such as setDataSource,
 * start, seekTo and setLocation into work on three threads. Views are created and laid out on the
 * activity's UI thread, while setVideoPath, start, seeking and looping are posted to a private
 * HandlerThread that init() creates. A playlist string is parsed into VideoAttr parts held in
 * urls, with mIndex marking the current part; completion steps through the list, and durations are
 * summed across parts. Player callbacks (prepared, completion, error, seek, info, buffering, timed
 * text) are forwarded as named messages through MessageManager. A freeze checker polls the
 * position every 2 s and reloads the current url when playback stops advancing.
 */
package com.prisavo.wae.jsobject.Media;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.TalmefenMediaPlayerControl;
import com.prisavo.view.PrisavoVideoView;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback state lives in videoView, urls, mIndex and curPlayingUrl. The UI thread, the player
 * thread and the calling thread all read and write it, and only mIndex and mPlayedTime are
 * volatile.
 */
public class VideoPlayerOld extends WaeAbstractJsObject implements IPlayer {
    //handler

    private Handler mPlayerHandler = null;

    private WaeActivity activity = null;

    private Thread mJsThread = null;
    /**
     * Counts onError calls since the player last gave up. With maxErrorCount at 1, the first error
     * triggers one reload and the second sends Error and stops playback.
     */
    private int recordErrorCount = 0;
    private int maxErrorCount = 1;
    
    
    /**
     * 记录播放的状态
     */
    protected int playState = STARTPLAY;

    protected static final int STARTPLAY = 0;//开始播放
    protected static final int STOPPLAY =1;//停止播放
	private static final String VTAG = "VideoPlayer";
	private boolean mTouchFlag = false;
	private boolean mKeydown = false;
	/**
	 * Bounding box stored by getDensity. The touch and key listeners pass it back to setLocation
	 * when their flags are set.
	 */
	public int mWidth;
	public int mHigth;
	public int mX;
	public int mY;
	/**
	 * Scale applied by setLocation to all four geometry values, truncated to int. With 1.5, a
	 * 640x360 box at (100,50) becomes 960x540 at (150,75).
	 */
	public static float resize_ratio = 1.0f;
	/**
	 * Tri-state shared by all instances: -1 means not yet decided, 0 means off and 1 means on. The
	 * first log() call settles it.
	 */
	private static int logEnabled = -1;
	/**
	 * The first call decides once whether logging is on: it is on if the marker file exists or if
	 * WaeWebChromeClient.isOutputConsoleMessage is set at that moment. Later changes to either are
	 * not seen, because logEnabled is no longer -1.
	 */
	public static void log(String s){
		if(logEnabled == -1){
			logEnabled = 0;
			try{
			File f = new File("/sdcard/tva/log.videoplayer");
			if(f.exists()){
				logEnabled = 1;
			}
			}catch(Exception e){
				
			}
			
			if(WaeWebChromeClient.isOutputConsoleMessage){
				logEnabled = 1;
			}
			Log.d(VTAG, "logEnabled: "+logEnabled);
		}
		if(logEnabled == 0){
			return;
		}
		Log.d(VTAG, s);
	}
		/**
     * 像本win-app的bounding box = {width height x y}
     */
    public void getDensity(int width,int height,int x,int y){
    	// Only stores the values. Nothing moves until setLocation is called with them.
    	mWidth = width;
    	mHigth = height;
    	mX = x;
    	mY = y;
    }

    
    /**
     * Static, so it applies to every player. When false, the next tick of checkFreezeRunnable logs
     * and does not reschedule itself, so the chain ends until startFreezeChecker runs again with
     * the flag back on.
     */
    public static boolean bCheckFreezed = true;
    public static void enableCheckFreezed(boolean enable){     
    	bCheckFreezed = enable;    	
    }
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * this object. It carries the freeze ticks and the delayed cleanup in release().
     */
    Handler handler = new Handler();
    /**
     * Reposts itself every 2000 ms while bCheckFreezed is true and checkFreezeOneTime returns
     * true. A false return (no video view, or not playing) ends the chain until startFreezeChecker
     * is called again.
     */
    private Runnable checkFreezeRunnable = new Runnable() {
		@Override
		public void run() {
			if(bCheckFreezed ){
				if(!checkFreezeOneTime()){
					log("VideoPlayer skip checkFreezeOneTime checkFreezeOneTime return false !");
					return;
				}
				handler.postDelayed(checkFreezeRunnable, 2000);
			}else{
				log("VideoPlayer skip checkFreezeOneTime !");
			}
		}
	};
	/**
	 * Number of consecutive stalled 2 s ticks before the url is reloaded. The default of 10 means
	 * about 20 s without progress.
	 */
	public int maxFreezeCount = 10;
	public void setMaxFreezeCount(int max){
		maxFreezeCount = max;
	}
	/**
	 * pause_count is the run of consecutive stalled ticks. oldPosion is the position seen on the
	 * previous counted tick and starts at 0.
	 */
	int pause_count = 0;
	long oldPosion;
	long currentPosion;
	/**
	 * Compares the current position with the previous tick. For example, if the position stays at
	 * 5150 over several ticks, the count goes 1, 2, 3, 4; from 4 on, each tick sends Freeze, and
	 * at 10 the current url is reloaded and the count cleared.
	 */
	private boolean checkFreezeOneTime(){
		currentPosion = getCurrentPosition();
		long inc = currentPosion - oldPosion;
		log("checkFreezeOneTime: "+oldPosion+" : inc : "+inc+" pause_count "+pause_count+" : videoView isplaying: "+(videoView==null?"null":videoView.isPlaying()));
		
		// Paused or stopped playback never counts as a freeze. This early return also leaves
		// oldPosion unchanged and ends the tick chain.
		if(videoView == null || !videoView.isPlaying()){
			log("checkFreezeOneTime: videoView is null or isPlaying is false!");
			pause_count = 0;
			return false;
		}
		
		// Any change of 200 ms or less counts as a stall, including a negative one after a
		// backward seek. Larger progress resets the run.
		if(inc <= 200){
			pause_count ++;
		}else{
			pause_count = 0;			
		}
		// Freeze messages start at the fourth consecutive stall and repeat on every later stalled
		// tick until the count is cleared.
		if(pause_count > 3){
			MessageManager.sendMessage(view, objectId, "Freeze",
					curPlayingUrl,pause_count,inc);
		}
		// rePlayVideo loads curPlayingUrl again through setDataSourceInner. The count is cleared
		// so that another full run of stalls is needed before the next reload.
		if(pause_count >= maxFreezeCount){
			log("checkFreezeOneTime: found freezed !! "+pause_count);
			rePlayVideo();
			pause_count = 0;
		}
		oldPosion = currentPosion;
		return true;
	}
	/**
	 * Removing first keeps a single tick chain alive, so repeated calls from onPrepared,
	 * onSeekComplete, start and BufferSwitch do not stack checkers. The first tick comes 100 ms
	 * later.
	 */
	public void startFreezeChecker(){
		handler.removeCallbacks(checkFreezeRunnable);
		handler.postDelayed(checkFreezeRunnable,100);
	}
	public void stopFreezeChecker(){		
		handler.removeCallbacks(checkFreezeRunnable);
	}     
	
	//判断视频是否全屏放
	public boolean getIsFull() {
		log("getIsFull   ??mTouchFlag=="+mTouchFlag);
		return mTouchFlag;
	}

	/**
	 * Must run before any playback call, because it creates the player thread. It also writes the
	 * current music-stream volume back through setVolume(int), which clamps it to the stream's
	 * range, and schedules initview on the UI thread.
	 */
	@Override
    protected void init() {
        activity = view.activity;
        mJsThread = view.jsObjectHelper.jsThread;
        HandlerThread thread = new HandlerThread("myHandlerThread");
        thread.start();
        mPlayerHandler = new Handler(thread.getLooper());


        setVolume(getVolume());
		view.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				log("threadName is 1 "+Thread.currentThread().getName());
				initview();
				
			}
		});
        // Copied once here. Later writes to WaeSettings by addSubtitle or enableExtraTrack do not
        // reach this field; only EnableMediaTrack changes it afterwards.
        enableMediaTrack = WaeSettings.s().enableExtraMediaTracker;
    }
	
	public void initview() {
	}

    /**
     * Counts audio entries in trackInfoList. The list is filled only in onPrepared when
     * enableMediaTrack is on, so before that, or with tracking off, the result is 0.
     */
    public int getAudioTrackLength() {
        if (trackInfoList == null || trackInfoList.length == 0) {
            return 0;
        }
        int count = 0;
        for (int k = 0; k < trackInfoList.length; k++) {
            if (trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                count++;
            }
        }
        return count;
    }

    /**
     * index counts audio tracks only, not positions in trackInfoList. With [video, audio(eng),
     * text, audio(fra)], index 1 returns the language of entry 3; an index out of range gives an
     * empty string.
     */
    public String getAudioTrackLanguage(int index) {
        if (trackInfoList == null || trackInfoList.length == 0) {
            return "";
        }
        int audioIndex = 0;
        for (int k = 0; k < trackInfoList.length; k++) {
            if (trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if (audioIndex == index) {
                    return trackInfoList[k].getLanguage();
                }
                audioIndex++;
            }
        }
        return "";
    }

    /**
     * Maps the audio-only index to its position k in trackInfoList, as getAudioTrackLanguage does,
     * and selects k on the MediaPlayer. Returns false when there is no player, no track list or no
     * such index.
     */
    public boolean selectAudioTrackByIdx(int index) {
        log("selectAudioTrackByIdx " + index);
        if (videoView == null || videoView.getMediaPlayer() == null) {
            return false;
        }
        if (trackInfoList == null || trackInfoList.length == 0) {
            return false;
        }
        int audioIndex = 0;
        for (int k = 0; k < trackInfoList.length; k++) {
            if (trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if (audioIndex == index) {
                    log("selectAudioTrackByIdx found audio track for " + index);
                    videoView.getMediaPlayer().selectTrack(k);
                    return true;
                }
                audioIndex++;
            }
        }
        return false;
    }

    /**
     * Timed-text and subtitle tracks form one subtitle list. getSubtitleTrackLanguage and
     * selectSubtitleTrackByIdx use the same numbering.
     */
    public int getSubtitleTrackLength() {
        if (trackInfoList == null || trackInfoList.length == 0) {
            return 0;
        }
        int count = 0;
        for (int k = 0; k < trackInfoList.length; k++) {
            if (trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                count++;
            }
        }
        return count;
    }

    /**
     * With [video, timedtext, audio, subtitle], index 0 is entry 1 and index 1 is entry 3.
     */
    public String getSubtitleTrackLanguage(int index) {
        if (trackInfoList == null || trackInfoList.length == 0) {
            return "";
        }
        int subtitleIndex = 0;
        for (int k = 0; k < trackInfoList.length; k++) {
            if (trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                if (subtitleIndex == index) {
                    return trackInfoList[k].getLanguage();
                }
                subtitleIndex++;
            }
        }
        return "";
    }

    /**
     * Selects the player track for a subtitle-only index. Its cues reach the page as
     * UpdateSubtitle only if media tracking was on when the source was prepared, since that is
     * when the timed-text listener is set.
     */
    public boolean selectSubtitleTrackByIdx(int index) {
        if (videoView == null || videoView.getMediaPlayer() == null) {
            return false;
        }
        if (trackInfoList == null || trackInfoList.length == 0) {
            return false;
        }
        log("selectSubtitleTrackByIdx : " + index);
        int subtitleIndex = 0;
        for (int k = 0; k < trackInfoList.length; k++) {
            if (trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || trackInfoList[k].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                if (subtitleIndex == index) {
                    log("selectSubtitleTrackByIdx " + k + " for " + index);
                    videoView.getMediaPlayer().selectTrack(k);
                    return true;
                }
                subtitleIndex++;
            }
        }
        return false;
    }

    /**
     * Takes effect at the next onPrepared, which is where track info and the timed-text listener
     * are set up.
     */
    public void EnableMediaTrack(boolean enable) {
        enableMediaTrack = enable;
    }

    /**
     * Sets the per-player gain through MediaPlayer.setVolume, which is separate from the
     * music-stream index that setVolume(int) and the other volume methods change. Returns false
     * until a MediaPlayer exists.
     */
    public boolean setVolume(float left, float right) {
        if (videoView == null || videoView.getMediaPlayer() == null) {
            return false;
        }
        MediaPlayer mediaPlayer = videoView.getMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        log("setVolume getMediaPlayer : " + left + " : " + right);
        mediaPlayer.setVolume(left, right);
        return true;
    }

    // 1 stops the freeze checker while buffering, 2 starts it again
    public void BufferSwitch(int state) {
        if (state == 1) {
            stopFreezeChecker();
        } else if (state == 2) {
            startFreezeChecker();
        }
    }
	
	/**
	 * One playlist part: the path to play and its length in ms, 0 until known. onPrepared
	 * overwrites the time with the real duration of the part being played, and toString gives a
	 * "time,path" line that getPlayList joins.
	 */
	private static class VideoAttr {
		private String path;
		private int time;
		@Override
		public String toString() {
			return time+","+path+"\n";
		}
		public VideoAttr(String path, int time) {
			this.path = path;
			this.time = time;
		}
	}
    //播放器属性定义
    private PrisavoVideoView videoView = null;

    /**
     * Index of the current part in urls, read and written from several threads. mPlayedTime is the
     * total length of the parts before it, recomputed by measumePlayedTime.
     */
    private volatile int mIndex = 0;
    private volatile int mPlayedTime = 0;
    /**
     * The url last handed to setDataSourceInner. rePlayVideo reloads it, and it is attached to
     * every message; resetVideoPlayerGlobDate sets it to null, which rePlayVideo treats as empty.
     */
    private String curPlayingUrl = "";
    //监听
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

        	log("onCompletion ...");
			// Completion is reported for every part, not only the last one.
			MessageManager.sendMessage(view, objectId,
                    "Completion",curPlayingUrl);
			mIndex++;
			// Advances only for a list of more than one entry. After the last part, mIndex equals
			// urls.size() and nothing more is loaded.
			if(urls.size() > 1 && mIndex < urls.size()) {
				// The played time is recomputed before loading so that it includes the part that
				// just finished.
				measumePlayedTime();
			    setDataSourceInner(urls.get(mIndex).path);
			    start();
			}

           
        }
    };


    /**
     * Duration in ms of the last prepared part, or -1 after setDataSource until the next
     * onPrepared. It is sent with the Prepared message.
     */
    int mDuration = -1;

    //轨道
    MediaPlayer.TrackInfo[] trackInfoList = null;
    public boolean enableMediaTrack = false;

    //监听
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp == null) {
                return;
            }
            startFreezeChecker();
            // Attached on every preparation to the MediaPlayer passed in, so a reloaded source
            // gets the seek and info listeners again.
            mp.setOnSeekCompleteListener(onSeekCompleteListener);
            log("onPrepared set onInfoListener");
            mp.setOnInfoListener(onInfoListener);
            
            
            log("onPrepared check subtitleUrlList: "+subtitleUrlList.size()+" for "+subtitleUrlList);
            // Subtitle urls queued by addSubtitle are attached as SubRip sources, and a failing
            // url is logged and skipped. The queue is then cleared, so these subtitles go only to
            // this prepared source, not to later parts or reloads.
            for( int k=0; k< subtitleUrlList.size(); k++ ){
            	String url = subtitleUrlList.get(k);
            	log("onPrepared to add subtitle "+ url);
            	try {
            		mp.addTimedTextSource(view.activity, Uri.parse(url), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
				}catch (IllegalArgumentException e) {	
					log("addTimedTextSource meet : "+e.getLocalizedMessage());
				}catch (IllegalStateException e) {	
					log("addTimedTextSource meet : "+e.getLocalizedMessage());
				}catch (IOException e) {
					log("addTimedTextSource meet : "+e.getLocalizedMessage());
				}
            }
            subtitleUrlList.clear();
            
            if (urls != null) {
                // An index past the end is pulled back to the last part. An index equal to
                // urls.size(), as left after the final completion, is not changed, and the
                // duration write below is then skipped.
                if (mIndex > urls.size()) {
                    mIndex = urls.size() - 1;
                }
                // The real part length replaces the parsed time in its VideoAttr, which
                // getDuration and measumePlayedTime then sum. A zero duration leaves the parsed
                // time in place.
                mDuration = mp.getDuration();
                if (mDuration != 0 && mIndex < urls.size() ) {
                    urls.get(mIndex).time = mp.getDuration();
                }

                // Cleared on each preparation so that track queries never refer to the previous
                // source's tracks.
                trackInfoList = null;
            
            
                if (enableMediaTrack) {
            	
            	     // If getTrackInfo throws, the list stays null and every track count reads 0.
            	     try{	              	
            		     trackInfoList = mp.getTrackInfo();
            	     }catch(Exception e){
            		     log("getTrackInfo meet "+e.getLocalizedMessage());
            	     }
            	     log("onPrepared set trackinfolist "+trackInfoList);

            	     // Each cue is forwarded as UpdateSubtitle with its text and its bounds as a
            	     // short rect string, empty when the cue has no bounds.
            	     mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener(){
            		    @Override
            		    public void onTimedText(MediaPlayer mp, TimedText text){         			
            			    if(text == null) return;            			
            			    String rect = "";
            			    if(text.getBounds() != null){

                			    rect = text.getBounds().toShortString();
                			    log("onTimedText UpdateSubtitle rect = "+ rect);
            			    }
            			    log("onTimedText UpdateSubtitle text = "+ text.getText());
            			    MessageManager.sendMessage(view, objectId, "UpdateSubtitle", text.getText(),rect);
            		    }
            	     });
                }

                // Runs only while logging is on: it logs every track and calls selectTrack on each
                // timed-text or subtitle track in list order, so this selection depends on
                // logEnabled.
                if(enableMediaTrack){
                    if(logEnabled == 1 && trackInfoList!=null){
                       for(int i=0;i<trackInfoList.length;i++){

                            MediaPlayer.TrackInfo info = trackInfoList[i];
                            log("trackinfo "+i+ " : :"+info.getLanguage()+":"+info.getTrackType()+" : "+info.toString());
                            MediaFormat format = info.getFormat();
                            if(format!=null)
                            {
                                log("trackinfo "+i+" : :"+format.toString());
                            }
                            if(info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                                    || info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE){
                                log("trackinfo "+i+" : "+info.getLanguage()+", set to travk");

                                mp.selectTrack(i);
                                log("trackinfo "+i+" : "+info.getLanguage()+", set to travk over");
                            }

                       }
                    }
                }
            }
			
            // With the static bPauseWhenPrepare set, playback is paused 10 ms after preparation
            // and started again 1 s later, both through the activity's UI handler.
            if (bPauseWhenPrepare) {
                
                view.activity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pause();
                    }
                }, 10);
                
                
                view.activity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, 1000);
                
            }
         
         
    		
    		
            // Prepared carries the url, mDuration as last set, and the current music-stream index.
            MessageManager.sendMessage(view, objectId, "Prepared",
            		curPlayingUrl,mDuration,getVolume());
        }
    
    };


    public static boolean bPauseWhenPrepare = false;
    /**
     * Reports SeekCompletion and restarts the tick chain, which may have ended if the player was
     * not playing during the seek.
     */
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			MessageManager.sendMessage(view, objectId, "SeekCompletion",
                    curPlayingUrl);
			startFreezeChecker();
		}
    };


    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            
            recordErrorCount ++ ;
		   log("play error "+what+" retry " + recordErrorCount +" : view "+view+" : vidwoView "+videoView);
           // Without a view nothing can be reported, so playback is stopped: through the video
           // view if there is one, otherwise by stopping and releasing the raw MediaPlayer.
           if(view == null){
				if(videoView != null){
					log("play error stop with video view: "+videoView);
					videoView.stopPlayback();
				}else{
					log("play error videoViewis null , mp "+mp);
					mp.setLooping(false);
					mp.stop();
					mp.release();
				}
				return false;
			}
			if(recordErrorCount > maxErrorCount){//如果仍旧出错
				log("play error more then "+ maxErrorCount+" will finish the video , in view "+view+" : "+objectId);
				MessageManager.sendMessage(view, objectId,
                        "Error",curPlayingUrl);
                // Reset after giving up, so a later source again gets one reload before it fails.
                recordErrorCount = 0;
				if(videoView != null){
					log("play error stop with video view: "+videoView+" : maxErrorCount "+maxErrorCount);
					videoView.stopPlayback();
				}
				return false;
			}
			// The checker is stopped before reloading; onPrepared of the reloaded source starts it
			// again.
			stopFreezeChecker();
            rePlayVideo();
            return false;
        }
    };
    /**
     * Maps lagging, rendering start and buffering start/end to messages. Buffering start and end
     * go out as BufferingUpdate with 0 and 100, so the page sees them on the same channel as
     * percentage updates. Every case returns false.
     */
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			log("VideoPlayer OnInfoListener onInfo: "+what+" : extra: "+extra);
			switch(what) {
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
					log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_TRACK_LAGGING "+what+" : extra: "+extra);
					MessageManager.sendMessage(view, objectId,"Lagging",
				                    curPlayingUrl,"MEDIA_INFO_VIDEO_TRACK_LAGGING");

					break;
			
				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				
					log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_RENDERING_START "+what+" : extra: "+extra);
					MessageManager.sendMessage(view, objectId,"RenderStart",
					                    curPlayingUrl, "MEDIA_INFO_VIDEO_RENDERING_START");
			
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					
					log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_START "+what+" : extra: "+extra);
					MessageManager.sendMessage(view, objectId,"BufferingUpdate",
				                    curPlayingUrl,0, "MEDIA_INFO_BUFFERING_START" );
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					
					log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_END "+what+" : extra: "+extra);
					MessageManager.sendMessage(view, objectId,"BufferingUpdate",
				                    curPlayingUrl, 100, "MEDIA_INFO_BUFFERING_END");
					break;
				case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
					log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_METADATA_UPDATE "+what+" : extra: "+extra);
					
					break;
				default:
					log("VideoPlayer OnInfoListener onInfo: what "+what+" : extra: "+extra);
			}
			
			return false;
		}
	};
	private long preBufferingUpdateTime = 0;
	/**
	 * Static and off by default; while it is off, buffering percentages from the player are
	 * ignored entirely.
	 */
	public static boolean enable_onBufferingUpdate = false;
    /**
     * Throttles BufferingUpdate to one message per 1000 ms, except that values above 90 are always
     * sent. Example: 40, 55 and 95 arriving within one second send 40 and 95 only, because a value
     * above 90 does not move the throttle time.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			
			if (!enable_onBufferingUpdate) {			
				return;
			}
			
			log("VideoPlayer onBufferingUpdate percent: "+percent);
			setProcess(percent);
			
			int interval = 1000;
			if(System.currentTimeMillis() - preBufferingUpdateTime > interval){
				MessageManager.sendMessage(view, objectId,"BufferingUpdate",
	                    curPlayingUrl, percent, "onBufferingUpdate");
				preBufferingUpdateTime = System.currentTimeMillis();
			}else {
				if(percent > 90){
					MessageManager.sendMessage(view, objectId,"BufferingUpdate",
		                    curPlayingUrl, percent, "onBufferingUpdate");
				}
			}
			
		}
	};

    /**
     * Both message flags start false and are switched by enableTouchMessage and enableKeyMessage.
     */
    boolean touchMessageEnabled = false;
    boolean keyMessageEnabled = false;
    /**
     * On touch, restores the stored bounding box through setLocation while mTouchFlag is set, then
     * sends Touch if touch messages are enabled.
     */
    PrisavoVideoView.VideoViewTouchListener videoTouchListener = new PrisavoVideoView.VideoViewTouchListener() {

		@Override
		public void onTouch() {
			
			if(mTouchFlag){
				setLocation(mWidth, mHigth, mX, mY);
				Log.d("TAG","mWidth="+mWidth+"mHigth=="+mHigth+"mX=="+mX+"mY=="+mY);
			}
			if(touchMessageEnabled){
				Log.d(VTAG, "touchMessageEnabled touched!");
				MessageManager.sendMessage(view, objectId,"Touch");
			}

		
		}
    };
    /**
     * Same pattern as the touch listener, gated by mKeydown, and the Key message carries the key
     * code.
     */
    PrisavoVideoView.VideoViewKeyListener keyListener = new PrisavoVideoView.VideoViewKeyListener() {
		@Override
		public void onkeyDown(int keyCode, KeyEvent event) {
			Log.d("TAG", "onkeyDown");		 
			if(mKeydown){ 
				Log.d("TAG", "mKeydown 返回键");
				setLocation(mWidth, mHigth, mX, mY);
				Log.d("TAG","mWidth="+mWidth+"mHigth=="+mHigth+"mX=="+mX+"mY=="+mY);
			}
			
			if(keyMessageEnabled){
				Log.d(VTAG, "keyMessageEnabled pressed!");
				MessageManager.sendMessage(view, objectId,"Key",keyCode);
			}
		}
	};

    //视频布局相关变量
    private AbsoluteLayout.LayoutParams abLayoutParams = null;

    /**
     * AbsoluteLayout that holds the video view, through a RelativeLayout when built by
     * getVideoViewLayout. It is created on first layout, reused afterwards and cleared by release.
     */
    private ViewGroup videoLayout = null;
    private TextView infoNotice_TV = null;


    /**
     * Hides the notice after the delay given to showPlayerStatusInfo; it runs on the activity's UI
     * handler.
     */
    private Runnable mHidePlayerStatusInfoRunnable = new Runnable(){
        @Override
        public void run(){
            TextView infoNotice_TV = getNoticeInfoTextView();
            if(infoNotice_TV!=null){
                infoNotice_TV.setVisibility(View.INVISIBLE);
            }
        }
    };






    
    /**
     * Filled by addSubtitle and drained at the next onPrepared.
     */
    public ArrayList<String> subtitleUrlList = new ArrayList<String>();

    boolean usePsidMode = false;
	/**
	 * mPosition caches the last value read by getCurrentPosition. curVolumeIndex holds the stream
	 * index saved by setSoundOff for setSoundOn.
	 */
	private int mPosition = 0;
	private int curVolumeIndex = 0;

	/**
	 * Parsed playlist, replaced on each setDataSource.
	 */
	private List<VideoAttr> urls = null;

    /**
     * Shifts x and y by half the difference between the box and the video view's measured size.
     * For a box 800 wide and a view 600 wide, x 100 becomes 200; y is then fixed at 300.
     * abLayoutParams must already have been built by a layout call.
     */
    private void measumeVideoView() {
        int width = getVideoView().getWidth();
        int height = getVideoView().getHeight();
        abLayoutParams.x += (abLayoutParams.width - width) / 2;
        abLayoutParams.y += (abLayoutParams.height - height) / 2;
        abLayoutParams.y = 300;
        log("setLayoutParams on measumeVideoView " + abLayoutParams.toString());
        getVideoView().setLayoutParams(abLayoutParams);
    }

    public void getSize() {
        log("getSize: " + abLayoutParams.width + " x " + abLayoutParams.height + getVideoView().getWidth()
                + getVideoView().getHeight());
        measumeVideoView();
    }

    public void enableTouchMessage(boolean enable) {
        touchMessageEnabled = enable;
    }

    public void enableKeyMessage(boolean enable) {
        keyMessageEnabled = enable;
    }

	
    /**
     * 展示视频状态信息
     *
     * @param info   状态字符
     * @param millis 持续时间(毫秒）
     */

    public void showPlayerStatusInfo(String info, int millis) {


        // Skips the notice for small players: a layout between 1 and 199 px wide and between 1 and
        // 99 px high shows nothing. A zero size, before layout, still shows it.
        if (getVideoViewLayout() == null) return;
        if (getVideoViewLayout().getWidth() > 0 && getVideoViewLayout().getWidth() < 200) {
            if (getVideoViewLayout().getHeight() > 0 && getVideoViewLayout().getHeight() < 100) {
                return;
            }
        }


		
		// A pending hide is cancelled first, so a new notice gets its own full duration instead of
		// being hidden by an older timer.
		view.activity.uiHandler.removeCallbacks(mHidePlayerStatusInfoRunnable);

		final String t = info;
		final int m= millis;
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

        		System.out.println("++showPlayerStatusInfo "+t+" "+m);
        	
                // The notice is attached to the video layout only the first time.
                if (getNoticeInfoTextView().getParent() == null && getVideoViewLayout() != null) {
                    getVideoViewLayout().addView(getNoticeInfoTextView());
                }
                getNoticeInfoTextView().setVisibility(View.VISIBLE);
                getNoticeInfoTextView().setText(t);
                getNoticeInfoTextView().setVisibility(View.VISIBLE);
                getNoticeInfoTextView().invalidate();//refresh
            }
        });

        // A duration of 0 or less keeps the notice up until hidePlayerStatusInfo is called.
        if(millis>0){

            view.activity.uiHandler.postDelayed(mHidePlayerStatusInfoRunnable,millis);
        }
    }

    public void hidePlayerStatusInfo(){

        view.activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                getNoticeInfoTextView().setVisibility(View.INVISIBLE);
            }
        });
    }

    //获取信息通知TEXTVIEW
    private TextView getNoticeInfoTextView() {
        // Created once on first use, with a rounded light background and 32-size bold single-line
        // text. The same instance is reused until release clears it.
        if (infoNotice_TV == null) {
            infoNotice_TV = new TextView(view.activity);
            infoNotice_TV.setTag("Notice_info_TV");
            Drawable backDrawable = WidgetBackgroundUtil.getRadiusBackground(10, 10.0f, Color.parseColor("#ebebe4"));
            infoNotice_TV.setBackgroundDrawable(backDrawable);
            infoNotice_TV.setTextSize(32);
            infoNotice_TV.setSingleLine(true);
            infoNotice_TV.setClickable(false);
            infoNotice_TV.setDrawingCacheEnabled(false);
            infoNotice_TV.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            infoNotice_TV.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return infoNotice_TV;
    }


    //获取VideoView试图
    private PrisavoVideoView getVideoView() {
        // Creates the video view on first use and wires its listeners. Returns null when there is
        // no view or activity; callers that use the result directly assume these exist.
        if (videoView == null) {
            if (view != null && view.activity != null) {
                log("getVideoView create a new videoview !");
                videoView = new PrisavoVideoView(view.activity);
                videoView.setFocusable(false);
                if (videoView != null) {
                    videoView.setOnPreparedListener(onPreparedListener);
                    videoView.setOnCompletionListener(onCompletionListener);
                
                    videoView.setOnErrorListener(onErrorListener);
                    videoView.setTag("MOVEWITHHTML");
                    videoView.setTouchListener(videoTouchListener);
                    videoView.setKeyListener(keyListener);
                }
                // The buffering listener is added once for each newly created video view.
                setOnBufferingUpdateListener();
            }
        }
        return videoView;
    }
    @Override
    public void start() {
    	// Runs on the player thread. When videoView is still null, because no source has been set,
    	// nothing happens; each start also restarts the freeze checker.
    	mPlayerHandler.post(new Runnable() {
   		 	@Override
   		 	public void run() {
   		 		
   		 		if (videoView != null) {
   		 			videoView.start();
   		 			startFreezeChecker();
   		 		}
   		 	}
   	});
    }

    /**
     * Same as getVideoViewLayout, but puts the video view straight into the AbsoluteLayout without
     * the centring RelativeLayout.
     */
    private ViewGroup getVideoViewLayout_new(int width,int height,int x,int y){
    	log("getVideoViewLayout: "+width+"x"+height);
    	if (view == null) {
            return null;
        }
        abLayoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
        final ViewGroup viewGroup =  videoLayout;
        if (viewGroup != null) {
            view.addAtouchView(viewGroup, abLayoutParams);
        	log("setLayoutParams on videoLayout getVideoViewLayout: "+abLayoutParams.toString());

            videoLayout.setLayoutParams(abLayoutParams);
            if(this.videoView.getVisibility()!=View.VISIBLE){
            	this.videoView.setVisibility(View.VISIBLE);            	
            }
            return viewGroup;
        }
        PrisavoVideoView videoView = getVideoView();
        if (videoView == null) {
            return null;
        }
        videoView.setVisibility(View.VISIBLE);
        AbsoluteLayout absoluteLayout = new AbsoluteLayout(view.activity);
        view.addAtouchView(absoluteLayout, abLayoutParams);
        absoluteLayout.setLayoutParams(abLayoutParams);
        log("setLayoutParams on absoluteLayout getVideoViewLayout: "+abLayoutParams.toString());

        if (videoView.getParent() == null){

           final RelativeLayout.LayoutParams  reLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
           reLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           videoView.setLayoutParams(reLp);
           videoView.setFocusable(false);
           videoView.setFocusableInTouchMode(false);
           absoluteLayout.addView(videoView);
           videoLayout = absoluteLayout;

        }
        videoLayout = absoluteLayout;
        videoLayout.setFocusable(false);
        videoLayout.setFocusableInTouchMode(false);
        return videoLayout;
    	
    }

    /**
     * On reuse, the existing layout gets new params and is passed to view.addAtouchView again, and
     * a hidden video view is made visible. On first use, it creates the video view, an
     * AbsoluteLayout placed through addAtouchView, and a full-size centred RelativeLayout holding
     * the video view. Returns null without a view or when the video view cannot be made.
     */
    private ViewGroup getVideoViewLayout(int width,int height,int x,int y) {
        log("getVideoViewLayout: "+width+"x"+height);
        if (view == null) {
            return null;
        }
        abLayoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
        final ViewGroup viewGroup =  videoLayout;
        if (viewGroup != null) {
            view.addAtouchView(viewGroup, abLayoutParams);
        	log("setLayoutParams on videoLayout getVideoViewLayout: "+abLayoutParams.toString());

            videoLayout.setLayoutParams(abLayoutParams);
            // The reuse path relies on videoView being non-null whenever videoLayout is set;
            // release clears both together.
            if(this.videoView.getVisibility()!=View.VISIBLE){
            	this.videoView.setVisibility(View.VISIBLE);            	
            }
            return viewGroup;
        }
        PrisavoVideoView videoView = getVideoView();
        if (videoView == null) {
            return null;
        }
        videoView.setVisibility(View.VISIBLE);
        AbsoluteLayout absoluteLayout = new AbsoluteLayout(view.activity);
        view.addAtouchView(absoluteLayout, abLayoutParams);
        absoluteLayout.setLayoutParams(abLayoutParams);
        log("setLayoutParams on absoluteLayout getVideoViewLayout: "+abLayoutParams.toString());

        RelativeLayout relativeLayout = new RelativeLayout(view.activity);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        relativeLayout.setGravity(Gravity.CENTER);
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        relativeLayout.setFocusable(false);
        relativeLayout.setFocusableInTouchMode(false);
        // The video view is added only if it has no parent yet; if it is already attached
        // elsewhere, it stays there.
        if (videoView.getParent() == null){

           final RelativeLayout.LayoutParams  reLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
           reLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           reLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           videoView.setLayoutParams(reLp);
           videoView.setFocusable(false);
           videoView.setFocusableInTouchMode(false);
           relativeLayout.addView(videoView);
            absoluteLayout.addView(relativeLayout);
            videoLayout = absoluteLayout;

        }
        videoLayout = absoluteLayout;
        videoLayout.setFocusable(false);
        videoLayout.setFocusableInTouchMode(false);
        return videoLayout;
    }

    private ViewGroup getVideoViewLayout() {
        return videoLayout;
    }

    /**
     * Clears both restore flags, then on the UI thread scales the box by resize_ratio and shows
     * the layout. The layout is added to abs_layout only when it has no parent yet.
     */
    public void setLocation(final int width,final int height,final int x,final int y) {
    	mTouchFlag = false;
    	mKeydown = false;
    	log("setLocation: width:height:x:y"+width+":"+height+":"+x+":"+y);
        view.activity.runOnUiThread(new Runnable() { 

            @Override
            public void run() {
                final ViewGroup viewGroup = getVideoViewLayout((int) (width*resize_ratio),(int) (height*resize_ratio),(int) (x*resize_ratio),(int) (y*resize_ratio) );
                if (viewGroup == null) {
                    Log.d("VideoPlayer", "getVideoViewLayout return null");
                    return;
                }
                viewGroup.setVisibility(View.VISIBLE);
                if (viewGroup.getParent() == null) {
                    view.activity.abs_layout.addView(viewGroup);
                }
            }
        });
    }
    /**
     * FILL_PARENT is passed straight through at (0,0), without resize_ratio, so the layout fills
     * its parent.
     */
    public void setFullScreen() {

        view.activity.runOnUiThread(new Runnable() {
        	
            @Override
            public void run() {
            	int width = ViewGroup.LayoutParams.FILL_PARENT;
            	int height = ViewGroup.LayoutParams.FILL_PARENT;
            	int x = 0;
            	int y = 0;
            	final ViewGroup viewGroup = getVideoViewLayout(width,height,x,y);
                if (viewGroup == null) {
                    Log.d("VideoPlayer", "getVideoViewLayout return null");
                    return;
                }
                viewGroup.setVisibility(View.VISIBLE);
                if (viewGroup.getParent() == null) {
                    view.activity.abs_layout.addView(viewGroup);
                }
            }
        });
    }

    /**
     * Changes playback as well as visibility: showing starts the video and hiding pauses it.
     * Hiding uses GONE, so the view takes no layout space.
     */
    public void setVisible(final boolean visible) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrisavoVideoView videoView = getVideoView();
              
                if (visible) {
                	
                    videoView.start();    
                    videoView.setVisibility(View.VISIBLE);

                } else {
                	videoView.pause();  
                	videoView.setVisibility(View.GONE);
                }
                videoView.invalidate();

            }
        });
    }

    /**
     * Resets the part index, played time, duration and track list, parses path into urls, and
     * loads the first part. For the two lines "10,a.mp4" and "20,b.mp4", the parts are 10000 ms
     * and 20000 ms long and a.mp4 is loaded.
     */
    @Override
    public void setDataSource(String path) {
		mIndex = 0;
		mPlayedTime = 0;
		mDuration = -1;
		trackInfoList = null;
		String playedUrl = getTrueUrl(path);
		log("In VideoPlayer ,the datasource is :" + path +" : playedUrl is "+playedUrl);
		setDataSourceInner(playedUrl);
    }


    /**
     * Queues a SubRip url for the next onPrepared and turns on the shared media-tracker setting.
     */
    public void addSubtitle(String url){
    	log("addsubtitle: "+url);
    	subtitleUrlList.add(url);
    	log("subtitleUrlList: "+subtitleUrlList.size()+" for "+subtitleUrlList);
        if(!WaeSettings.s().enableExtraMediaTracker)
        {
            WaeSettings.s().enableExtraMediaTracker = true;
        }
    }


    /**
     * Loads the current url again through setDataSourceInner and keeps the playlist position. With
     * a null or empty url it does nothing.
     */
    private void rePlayVideo() {
    	log("rePlayVideo ...");
    	if(curPlayingUrl==null || "".equals(curPlayingUrl)){
    		
    	}else{
    		log("rePlayVideo .....");
    		setDataSourceInner(curPlayingUrl);	
    	}
    }
    
    public void setPsidMode(boolean enable){
    	usePsidMode = enable;
    }

    /**
     * Records the url before the view check, so rePlayVideo has it even when nothing was loaded.
     * It then moves to the UI thread to get or create the video view, and from there to the player
     * thread to call setVideoPath.
     */
    private void setDataSourceInner(final String uri) {
        log("setDataSource before play : setDataSourceInner: "+uri);
        curPlayingUrl = uri;
        if (view == null || view.activity == null) {
            return;
        }
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	final PrisavoVideoView currentView = getVideoView();
            	mPlayerHandler.post(new Runnable() {
   		 	        @Override
           		 	public void run() {
           		 		
           		 	log("In Player Thread, start running setVideoPath : "+"["+currentView+"] "+uri);

                    if (currentView != null) {

                        // In psid mode, an HLS playlist url gets a random session id inserted at
                        // the start of its query.
                        if (usePsidMode && uri.contains("playlist/play.m3u8?")) {
                             // inject a random 7-digit session id into the playlist request
                             int psid = (int)Math.floor((Math.random() * (9999999-1000000) + 1000000));
                             // "x/playlist/play.m3u8?a=1" becomes
                             // "x/playlist/play.m3u8?psid=4821337&a=1". A new id is drawn on every
                             // load, including reloads.
                             String newurl = uri.replace("playlist/play.m3u8?", "playlist/play.m3u8?psid="+psid+"&");
                             log("VideoPlayer play the session url : "+newurl);
                             currentView.setVideoPath(newurl);
                        }else {
                        	log("In Player Thread, start running setVideoPath : 2 "+uri);
                            currentView.setVideoPath(uri);
                        }
                    } else {

                        log("videoplayer is null, may the videoplayer has closed!");
                    }
           		 	}
            	});
            }
        });
    }


    /**
     * Without a view, the video view is stopped at once on the calling thread. Otherwise the UI
     * thread cancels the freeze ticks, stops and hides the video view, and removes the layout from
     * abs_layout. The view and layout objects are kept for reuse by a later load.
     */
    @Override
    public void stop() {

        if (view == null || view.activity == null) {
            log("view is null or view.activity is null!");
            
            if(videoView != null){
            	Log.i("wae", "player stoping! for view is null : ");
            	videoView.stopPlayback();
            	videoView.setVisibility(View.GONE);
            }
            Log.i("wae", "player stoping! videoview is : "+videoView);
            return;
        }
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	log("In Player Thread, stop running start");
            	handler.removeCallbacks(checkFreezeRunnable);
                PrisavoVideoView videoView = VideoPlayerOld.this.videoView;
                if (videoView != null) {
                	Log.i("wae", "player stoping! for videoview is null : ");
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                }
                Log.i("wae", "player stopped!!!!");
                if (view != null && view.activity != null && view.activity.abs_layout!=null) {
                    view.activity.abs_layout.removeView(getVideoViewLayout());
                }

            }
        });
    }



    /**
     * The freeze checker stops at once, while the pause itself runs later on the UI thread.
     * getVideoView there creates a video view if none exists.
     */
    @Override
    public void pause() {
        if (view == null || view.activity == null) {
            return;
        }
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PrisavoVideoView videoView = getVideoView();
                videoView.pause();
            }
        });
        stopFreezeChecker();
    }

    @Override
    public void resume() {

        start();
    }

    @Override
    public void prepare() {
    	log("prepare needn't ");
    }

    @Override
    public void prepareAsync() {
    	log("prepareAsync needn't ");
    }

    @Override
    public boolean isPlaying() {
        if (videoView == null) {
            return false;
        }
        return videoView.isPlaying();
    }

    public static boolean bDisableCheckStatus = false;
    /**
     * Answers with a GetStatus message of Playing or Stopped rather than a return value. With no
     * view, activity or video view it answers at once, otherwise from the UI thread; when the
     * static bDisableCheckStatus is set, it sends nothing.
     */
    public void checkStatus() {
    	if(bDisableCheckStatus){
    		return;
    	}
        if (view == null || view.activity == null || videoView == null) {
            MessageManager.sendMessage(view, objectId, "GetStatus",
                    "Stopped");
            return;
        }
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (videoView == null) {
                    MessageManager.sendMessage(view, objectId, "GetStatus",
                            "Stopped");
                } else {
                    if (!videoView.isPlaying()) {
                        MessageManager.sendMessage(view, objectId,
                                "GetStatus", "Stopped");
                    } else {
                        MessageManager.sendMessage(view, objectId,
                                "GetStatus", "Playing");

                    }
                }
            }
        });
    }

    /**
     * True whenever the owning view is set, whether or not a source has been loaded.
     */
    public boolean isReady() {
        if (view != null) {
            return true;
        }
        return false;
    }
    	
    
    @Override
    public boolean canPause() {
        return getVideoView().canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return getVideoView().canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return getVideoView().canSeekForward();
    }

    /**
     * Returns -1 when there is no video view or the read throws. Otherwise it returns the position
     * in ms and also stores it in mPosition.
     */
    @Override
    public int getCurrentPosition() {
        int position = -1;
        try {
            if (videoView != null) {
                position = mPosition = videoView.getCurrentPosition();
              
            }
        } catch (Exception e) {
        }
        return position;
    }

    /**
     * Posted at the front of the UI queue, so it runs before other pending UI work. Sends
     * ShowPlayingInfo with a JSON string of CURRENT_POSITION and DURATION plus both arguments as
     * given.
     */
    public void notifyPlayingInfo(final String argu0,final String argu1){
        view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                JSONObject playInfo = new JSONObject();
                try {
                    playInfo.put("CURRENT_POSITION", getCurrentPosition());
                    playInfo.put("DURATION", getDuration());
                    MessageManager.sendMessage(view, objectId, "ShowPlayingInfo", playInfo.toString(), argu0, argu1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Adds up the times of parts 0 to mIndex-1. Parts of 10000, 20000 and 15000 ms with mIndex 2
     * give 30000; a part not yet prepared counts with its parsed time or 0.
     */
    private void measumePlayedTime() {
		int timeCount = 0;
		for(int i = 0; i < mIndex; i++) {
			timeCount += urls.get(i).time;
		}
		mPlayedTime = timeCount;
	}
    
    /**
     * For one part, the duration comes from the video view. For several parts it is the sum of
     * VideoAttr times, which are exact only for parts already prepared: "10,a" and "20,b" give
     * 30000 before either is prepared. A null or empty list gives -1.
     */
    @Override
    public int getDuration() {
    	if (urls == null) {
			return -1;
		}
		if (urls.size() == 0) {
			return -1;
		}

		if (urls != null && urls.size() == 1) {
			return getVideoView().getDuration();
		}

		int count = 0;
		for (VideoAttr attr : urls) {
			count += attr.time;
		}
		return count;
    }
    
    @Override
	public int getCurrentIndex() {
		return mIndex;
	}

	@Override
	public int getTotalParts() {
		return urls.size();
	}

    @Override
    public boolean isLooping() {
        return getVideoView().isLooping();
    }

    @Override
    @Deprecated
    public void setLooping(final boolean isLooping) {
    	mPlayerHandler.post(new Runnable() {
   		 	@Override
   		 	public void run() {
   		 		
   		 		if (videoView != null) {
   		 			videoView.setLooping(isLooping);
   		 		}
   		 	}
    	});
    }

    @Override
    public int getBufferPercentage() {
    	log("getBufferPercentage is unimplemented ");
        return 0;
    }

	/**
	 * Returns the music-stream index, not a percentage. It is 0 when the view, activity,
	 * application or audio manager is missing, so 0 does not always mean silence.
	 */
	@Override
	public int getVolume() {
		if (view == null || view.activity == null) {
            return 0;
        }
        if(view.activity.application == null){
            return 0;
        }
        if(view.activity.application.audioManager == null){
            return 0;
        }
		AudioManager mAudioManager = view.activity.application.audioManager;
		int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return volume;
	}

    @Override
    public int getMaxVolume() {
        if(view.activity.application == null){
            return 0;
        }
        if(view.activity.application.audioManager == null){
            return 0;
        }
        AudioManager mAudioManager = view.activity.application.audioManager;
        int volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return volume;
    }

    /**
     * Steps the music stream up by one index, with flag 0 so no system volume UI is shown. The
     * value is passed to AudioManager as is.
     */
    @Override
    public void turnUpVolume() {
    	if(view.activity.application == null){
            return;
        }
        if(view.activity.application.audioManager == null){
            return;
        }
        int curVolume = getVolume();
        int volume = curVolume + 1;
        AudioManager mAudioManager = view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
    }

    @Override
    public void turnDownVolume() {
    	if(view.activity.application == null){
            return;
        }
        if(view.activity.application.audioManager == null){
            return;
        }
    	int curVolume = getVolume();
        int volume = curVolume - 1;
        AudioManager mAudioManager = view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
    }

    /**
     * Clamps to the range 0 to getMaxVolume() before applying: with a maximum of 15, 20 becomes 15
     * and -3 becomes 0.
     */
    public void setVolume(int index) {
    	if(view.activity.application == null){
            return;
        }
        if(view.activity.application.audioManager == null){
            return;
        }
    	if (index>getMaxVolume()) {
    		index = getMaxVolume();
		}
    	else if (index<0) {
    		index = 0;
		}
       
        AudioManager mAudioManager = view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,index, 0);
    }

    /**
     * Converts a percentage to a stream index with integer division: with a maximum of 15, 50
     * gives 15*50/100 = 7. Negative input becomes 0.
     */
    public void setVolumeWithPercentage(int percentage) {

    	if (percentage>percentage) {
    		percentage = getMaxVolume();
		}
    	else if (percentage<0) {
    		percentage = 0;
		}
    	if(view.activity.application == null){
            return;
        }
        if(view.activity.application.audioManager == null){
            return;
        }
        AudioManager mAudioManager = view.activity.application.audioManager;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, percentage*getMaxVolume()/100 , 0);
    }

    /**
     * Saves the current index in curVolumeIndex, then sets the stream to 0 and mutes it, so
     * setSoundOn can restore the level.
     */
    public void setSoundOff(){
    	if(view.activity.application == null){
            return;
        }
        if(view.activity.application.audioManager == null){
            return;
        }
    	int curVolume = getVolume();
        AudioManager mAudioManager = view.activity.application.audioManager;
        curVolumeIndex = curVolume;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0, 0);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);
    }
    /**
     * Acts only while the stream reads 0. It restores the saved index, or 9 when the saved index
     * is 0 (sound already at 0 when muted), then unmutes.
     */
    public void setSoundOn(){
    	if(view.activity.application == null){
            return;
        }
        if(view.activity.application.audioManager == null){
            return;
        }
    	if(getVolume() == 0 ){
    		if(curVolumeIndex == 0){
    			curVolumeIndex = 9;
    		}
    		AudioManager mAudioManager = view.activity.application.audioManager;
    		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,curVolumeIndex, 0);
    		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
    	}
    }

    /**
     * Queued on the player thread, where SeekRunnable clamps the position.
     */
    @Override
    public void seekTo(final int position) {
    	log("In Js Thread, start running seekTo"+position);
    	mPlayerHandler.post(new SeekRunnable(position));
    }

    /**
     * Clamps msec to the range 0 to the duration before seeking: with a 60000 ms video, -5 seeks
     * to 0 and 90000 seeks to 60000. The bound is the current part's duration, not the playlist
     * total.
     */
    private class SeekRunnable implements Runnable {

        private int msec = 0;

        public SeekRunnable(int msec) {
            this.msec = msec;
        }

        @Override
        public void run() {
        	log("In Player Thread, start running seekTo");
        	PrisavoVideoView videoView = getVideoView();
        	if(msec < 0){
        		videoView.seekTo(0);
        	}else if(msec > videoView.getDuration()){
        		videoView.seekTo(videoView.getDuration());
        	}else{
        		videoView.seekTo(msec);
        	}
        	log("In Player Thread, stop running seekTo");
        }
    }

    /**
     * Sets the listener only on an existing video view; getVideoView already sets it whenever it
     * creates one.
     */
    @Override
    public void setOnCompletionListener() {
    	System.out.println("setOnCompletionListener");
        if(videoView != null){
        	videoView.setOnCompletionListener(onCompletionListener);
        }else{
        	log("when call setOnCompletionListener,find the videoview is null  ");
        }
    }
    
    /**
     * Called by getVideoView on creation. With no video view it only logs.
     */
    public void setOnBufferingUpdateListener() {
    	
        if(videoView != null && onBufferingUpdateListener != null){  
        	videoView.addOnBufferingUpdateListener(onBufferingUpdateListener);
        }else{
        	log("when call setOnBufferingUpdateListener,find the videoview is null  ");
        }
    }

    /**
     * Runs on the player thread, so init() must have been called.
     */
    @Override
    public void setOnErrorListener() {
        mPlayerHandler.post(new Runnable() {
   		 	@Override
   		 	public void run() {
   		 		
   		 		if (videoView != null) {
   		 			videoView.setOnErrorListener(onErrorListener);
   		 		}
   		 	}
        });
    }
    void cleanOKLisener() {

    }
    private void toastInfo(final String info){
		view.activity.uiHandler.post(new Runnable(){
			@Override
			public void run(){
				MyToast.makeText(view.activity, info, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Maps 1 to 6 to FILLSCREEN, AUTO, W16H10, W16H9, W4H3 and WIDTH; any other value leaves the
	 * scale unchanged.
	 */
	public void setVideoViewScale(int index) {
        switch (index) {
        case 1:
            getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.FILLSCREEN);
            break;
        case 2:
            getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.AUTO);
            break;
        case 3:
            getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W16H10);
            break;
        case 4:
            getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W16H9);
            break;
        case 5:
            getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W4H3);
            break;
        case 6:
            getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.WIDTH);
            break;
        default:
            break;
        }
	}
 
 	// 通过拖动百分比
 	@Override
 	public void seekToWithPercentage(int seekPercent) {
 		// With a single part, it seeks within the part by percentage of its duration: 25 on 120000
 		// ms seeks to 30000. With several parts it never seeks inside a part; it loads the part
 		// whose share of the range holds the percentage, from the start.
 		log(" seekToWithPercentage in Js Thread , start running . precentage"
 				+ seekPercent);
 		try {
 			if(urls == null) {
 				return;
 			}
 			int size = urls.size();
 			if (size == 1) {
 				log(" seekToWithPercentage video_player getDuration:"
 						+ getDuration());
 				int seekIndex = getDuration() * seekPercent / 100;
 				log("seekToWithPercentage video_player seekIndex: " + seekIndex);
 				seekTo(seekIndex);
 				measumePlayedTime();
 				start();
 				return;
 			}

 			// 100 moves mIndex to the last part and reports Completion without loading anything.
 			if (seekPercent == 100) {
 				mIndex = size - 1;
 				measumePlayedTime();
 				MessageManager.sendMessage(view, objectId, "Completion",
 						curPlayingUrl);
 				return;
 			}

 			// Every part gets an equal slice of the range, whatever its length. With 3 parts the
 			// bounds are 33, 66 and 100, so 10 loads part 0 and 40 loads part 1; a value above 100
 			// matches no slice and changes nothing.
 			for (int k = 1; k <= size; k++) {
 				if (seekPercent < k * 100 / size) {
 					mIndex = k - 1;
 					measumePlayedTime();
 					setDataSourceInner(urls.get(mIndex).path);
 					start();
 					return;
 				}
 			}
 		} finally {
 			log(" seekToWithPercentage in Js Thread , end running . mIndex:"
 					+ mIndex);
 		}

 	}

    @Override
   	public String getPlayList() {
   		if (urls == null || urls.isEmpty()) {
   			return null;
   		}
   		StringBuilder sb = new StringBuilder();
   		for (VideoAttr s : urls) {
   			sb.append(s.toString());
   		}
   		return sb.toString();
   	}

	@Override
	public void play(int number) {
		mIndex = number;
		measumePlayedTime();
		log("play "+number+" setDataSourceInner ...");
		setDataSourceInner(urls.get(mIndex).path);
		start();
	}
	
	@Override
	public void addPlayItem(int number, String url) {
		urls.add(number, new VideoAttr(url, 0));
	}
	
	@Override
	public void appendPlayItem(String url) {
		urls.add(new VideoAttr(url, 0));
	}
    @Override
    public void exec(String... args) {
        Log.e("wae", "function VideoPlayer.exec isn't implemented  ");
    }
    /**
     * Hides the view, releases the player, detaches the layout and ends the player thread. The
     * freeze ticks are cancelled before the base object is torn down.
     */
    @Override
    public void destory() {
    	log("destory VideoPlayer ");
        // hide and release both queue their view work on the UI thread, so those changes happen
        // after this method returns.
        hide();
        release();
        mPlayerHandler.getLooper().quitSafely();
        handler.removeCallbacks(checkFreezeRunnable);
        log("destory VideoPlayer 1 ");
        super.destory();
        log("destory VideoPlayer over!! "+videoView);
    }

    /**
     * Replaces the whole playlist with the parse result and returns the first part's path.
     */
    private String getTrueUrl(String value) {
		urls = getVideoVariableList(value);
		return urls.get(0).path;
    }
    
    private static List<VideoAttr> getVideoVariableList(String value) {
		List<VideoAttr> list = new ArrayList<VideoAttr>();
		if (value == null) {
			return null;
		}
		
		// entries are separated by a literal "\n" or a real line break; "seconds,url" pairs when a comma is present
		value = value.trim();
		if (value.equals("")) {
			return null;
		}
		// With a comma anywhere, the string is split both on the two-character "\n" and on real
		// line breaks, and the split that gives more entries is used. A string mixing both
		// separators is therefore split only on the more frequent one.
		if (value.indexOf(",") != -1) {
			String values[] = value.split("\\\\n");
			String values2[] = value.split("\n");
			if (values2.length > values.length) {
				values = values2;
			}
			if (values.length == 0) {
				return null;
			}
			for (String e : values) {
				e = e.trim();
				String array[] = e.split(",", 2);
				// In this branch, an entry with no comma or nothing after its comma is dropped.
				if (array.length != 2 || array[1].trim().equals("")) {
					continue;
				}
				String seconds = array[0].trim();
				String url = array[1].trim();
				if (seconds.equals("") || url.equals("")) {
					continue;
				}
				int time;
				try {
					// Seconds may be fractional; the product is truncated to whole ms, so 1.0005
					// gives 1000.
					time = (int) (Float.parseFloat(seconds)*1000);
				} catch (NumberFormatException x) {
					// no seconds before the first comma: the entry is a url holding a comma
					list.add(new VideoAttr(e, 0));
					continue;
				}
				list.add(new VideoAttr(url, time));
			}
		} else {
			// Without any comma, each non-empty line becomes a part of time 0, with either
			// separator splitting lines.
			String values[] = value.split("\\\\n|\n");
			if (values.length == 0) {
				return null;
			}
			for (String e : values) {
				e = e.trim();
				if (e.equals("")) {
					continue;
				}
				list.add(new VideoAttr(e, 0));
			}
		}
		return list;
		
	}

    /**
     * Without a view, it only hides the video view, notice and layout and drops the references to
     * them. With a view, the UI thread stops playback and detaches the error listener, removes the
     * layout from abs_layout, and then hides and drops the same three references.
     */
    @Override
    public void release() {
    	if (view == null || view.activity == null) {
            log("view is null or view.activity is null!");
            
            if(videoView != null){
            	videoView.setVisibility(View.GONE);
            	videoView = null;
            }
            
            if(infoNotice_TV !=null){
            	infoNotice_TV.setVisibility(View.GONE);
            	infoNotice_TV = null;
            }
            
            if(videoLayout !=null){
            	videoLayout.setVisibility(View.GONE);
            	videoLayout = null;
            }

            return;
        }

    	view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.setOnErrorListener(null);
                }
                view.activity.abs_layout.removeView(getVideoViewLayout());

                if(videoView !=null){
                	videoView.setVisibility(View.GONE);
                	videoView = null;
                }
                
                if(infoNotice_TV !=null){
                	infoNotice_TV.setVisibility(View.GONE);
                	infoNotice_TV = null;
                }
                
                if(videoLayout !=null){
                	videoLayout.setVisibility(View.GONE);
                	videoLayout = null;
                }
                // Clears the references again after 1 s, unless a new video view was created within
                // that second.
                handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (videoView != null) return;
						videoView = null;
						videoLayout = null;
						infoNotice_TV = null;
						
					}
				}, 1000);
            }
        });
    }

    /**
     * Resets the playlist and volume state. curPlayingUrl becomes null, which rePlayVideo treats
     * as having no url.
     */
    private void resetVideoPlayerGlobDate() {
        curVolumeIndex = 0;
        mIndex = 0;
        mPlayedTime = 0;
        mPosition = 0;

        urls = null;
        curPlayingUrl = null;
    }
    
    /**
     * Drops the UI references without stopping playback or detaching anything.
     */
    private void resetVideoPlayerUI(){
    	abLayoutParams = null;
    	videoView = null;
    	videoLayout = null;
        infoNotice_TV = null;
    }
    
    /**
     * Does nothing until both the video view and its layout exist. It only changes visibility and
     * does not restart playback.
     */
    public void show() {
    	if(videoView == null) return; 
    	if(videoLayout != null){
    		view.activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				videoView.setVisibility(View.VISIBLE);
    				videoView.invalidate();
                    videoLayout.setVisibility(View.VISIBLE);
                    videoLayout.invalidate();
                    
                    
                }
            });
    	}
    }
    
    /**
     * Hides with INVISIBLE, which keeps layout space, and stops playback if it was playing. The
     * null check is repeated on the UI thread because release may clear the field in between.
     */
    public void hide() {
    	Log.i("VideoPlayer","Video Player Hide, videoview is "+videoView+":"+videoLayout);
    	if(videoView == null) return; 
    	if(videoLayout != null){
    		
    		view.activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				
    				if(videoView == null) return;
    				
    				Log.i("VideoPlayer","Video Player Hide, videoview hide first! ");    				
    				videoView.setVisibility(View.INVISIBLE);
    				videoView.invalidate();    
					videoLayout.setVisibility(View.INVISIBLE);    
					videoLayout.invalidate();    
    				if(videoView.isPlaying()){
    					videoView.stopPlayback();
    				}
    			}
    		});
    	}
    }

	/**
	 * Sets both z-order flags directly on the calling thread, unlike most view changes in this
	 * class, which go through the UI thread.
	 */
	public void setOnTop(boolean istrue) {
		Log.d("VideoPlayer", "setOnTop: "+istrue);
		
		if (videoView == null) {
			return;
		}
		Log.d("VideoPlayer", "setOnTop 2: "+istrue);
		videoView.setZOrderOnTop(istrue);
		videoView.setZOrderMediaOverlay(istrue);
	}

    /**
     * true raises the video view within its parent; false raises the owning view instead.
     */
    public void bringToFront(boolean video_bringToFront){
		if (videoView == null) {
			return;
		}
		
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(video_bringToFront){
					videoView.bringToFront();
				}else{
					view.bringToFront();
				}
			}
		});

    }

    /**
     * Changes the shared setting that init copies into later players; this player's
     * enableMediaTrack is not changed.
     */
    public void enableExtraTrack(boolean enable){
    	WaeSettings.s().enableExtraMediaTracker = enable;
    }
    
    
    private void setProcess(int nTemp){
    }

}
