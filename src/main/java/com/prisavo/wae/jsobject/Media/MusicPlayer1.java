/*
 * Plays audio from a URL through an Android MediaPlayer for a script object and reports events as
 * messages. setDataSource, or play, creates the player on first use, resets it, loads the URI and
 * prepares asynchronously. Playback then starts once preparation finishes, with "Completion" sent
 * at the end and "Error" sent if loading throws. The other methods forward to the same player;
 * before it exists they log a warning and return false, 0 or nothing. create only stores the URL
 * and does not make the player. destory, also run from finalize, stops and releases the player.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;

public class MusicPlayer1 extends WaeAbstractJsObject {
    private MediaPlayer	mMediaPlayer ;
    private Context				context		= null;
    /**
     * Last URL passed to create or setDataSource; it is only stored here.
     */
    String url = "";
    @Override
    protected void init() {
        // The activity is the Context used to resolve the URI.
        context	= view.activity;
    }

    public void play(String url){
        // Same as setDataSource; playback starts by itself when preparation finishes.
        this.setDataSource(url);
    }

    public void create( String url){
        // Creates no player and loads nothing; setDataSource or play is still needed afterwards.
        this.url = url;
    }
    public void setDataSource( String url ){
        this.url = url;
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            // stop then reset bring a reused player back to idle, the only state in which
            // setDataSource is accepted.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(context, Uri.parse(url));
            // Listeners are set again on every load. MediaPlayer keeps one listener per event, so
            // these replace any set by the setOn methods below. Calling setOnPreparedListener
            // afterwards removes the auto-start, and playback then waits for start.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MessageManager.sendMessage(view, objectId, "Completion");
                }
            });
            // Returns at once; the prepared listener runs when loading finishes.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();
                }
            });
            // Success returns here; any caught exception below falls through to a single "Error"
            // message with no details.
            return ;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MessageManager.sendMessage(view,objectId,"Error");
    }
    public void prepare(){
        try {
            if( mMediaPlayer == null ){
                Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
                return ;
            }else {
                // Blocks the calling thread until the media is loaded.
                mMediaPlayer.prepare();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Needed after stop, because a stopped player must be prepared again before start.
     */
    public void prepareAsync(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            try {
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    public boolean isPlaying(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return false;
        }else {
            // false while paused, stopped, preparing, or when there is no player.
            return mMediaPlayer.isPlaying();
        }
    }
    public void start(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            try {
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    public void stop(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    public void pause(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    public int getCurrentPosition(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            // 0 stands both for position zero and for no player.
            return 0;
        }else {
            return mMediaPlayer.getCurrentPosition();
        }
    }
    public int getDuration(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return 0;
        }else {
            // 0 without a player; MediaPlayer itself reports -1 when no duration is available, as
            // for live streams.
            return mMediaPlayer.getDuration();
        }
    }
    public void seekTo( int msec ){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            try {
                mMediaPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    public void release(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            mMediaPlayer.release();
            // Cleared so later calls see no player and warn, and the next setDataSource creates a
            // fresh one.
            mMediaPlayer = null;
        }
    }
    public void reset(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            // Keeps the object but returns it to idle; setDataSource is needed again before
            // playing.
            mMediaPlayer.reset();
        }
    }
    public void setScreenOnWhilePlaying(boolean screenOn){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            mMediaPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }
    public void setAudioStreamType(int streamtype){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            // Takes effect only if set before the player is prepared.
            mMediaPlayer.setAudioStreamType(streamtype);
        }
    }
    public boolean isLooping(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return false;
        }else {
            return mMediaPlayer.isLooping();
        }
    }
    public void setLooping(boolean looping){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            mMediaPlayer.setLooping(looping);
        }
    }
    public void setVolume(float leftVolume, float rightVolume){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            // Per-player gain for each channel from 0 to 1, separate from the device-wide stream
            // volume.
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }
    public void setOnPreparedListener( ){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Only reports; unlike the listener set by setDataSource, it does not start
                    // playback.
                    MessageManager.sendMessage(view,objectId,"Prepared");
                }
            });
        }
    }
    public void setOnCompletionListener( ){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MessageManager.sendMessage(view,objectId,"Completion");
                }
            });
        }
    }
    public void setOnSeekCompleteListener(){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    MessageManager.sendMessage(view,objectId,"SeekComplete");
                }
            });
        }
    }
    public void setOnErrorListener( ){
        if( mMediaPlayer == null ){
            Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
            return ;
        }else {
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false tells MediaPlayer the error was not handled, so it then
                    // calls the completion listener, and a "Completion" message follows the
                    // "Error".
                    MessageManager.sendMessage(view,objectId,"Error",what,extra);
                    return false;
                }
            });
        }
    }

    @Override
    public void destory() {
        // The base class is torn down first; then the player is stopped if playing and released.
        // Exceptions while doing so are printed, and the field is cleared anyway.
        super.destory();
        if( mMediaPlayer != null ){
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMediaPlayer = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs destory when the object is collected; the null check makes the player part a no-op
        // if destory already ran.
        destory();
        super.finalize();
    }
}
