/*
 * Declares what a player object offers the page: data source and playlist control, transport,
 * seeking, looping, buffering and volume steps. It holds no state, so each implementation keeps
 * its own playlist index, position and listeners.
 */
package com.prisavo.wae.jsobject.Media;

/**
 * What a page can ask of a video player object: a playlist of parts, transport, position in ms and the music-stream
 * volume.
 */
public interface IPlayer {
    void setDataSource(String path);

    void start();

    void stop();

    void pause();

    void resume();

    void prepare();

    void prepareAsync();

    void release();

    boolean isPlaying();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    int getCurrentPosition();

    int getDuration();

    void seekTo(int position);

    void seekToWithPercentage(int percent);

    int getCurrentIndex();

    int getTotalParts();

    String getPlayList();

    void play(int index);

    void addPlayItem(int index, String url);

    void appendPlayItem(String url);

    boolean isLooping();

    void setLooping(boolean looping);

    int getBufferPercentage();

    int getVolume();

    int getMaxVolume();

    void turnUpVolume();

    void turnDownVolume();

    /**
     * Both listener setters take no argument, so what they register is up to the implementation.
     */
    void setOnCompletionListener();

    void setOnErrorListener();

    void exec(String... args);
}
