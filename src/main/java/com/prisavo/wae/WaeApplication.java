/*
 * Sets up process-wide state when the app process starts. attachBaseContext stores this instance
 * in uniWaeApp and gets the audio manager, so static callers can reach the application before
 * onCreate runs. onCreate gives WebView a per-process data directory, turns on debug and console
 * logging for debuggable builds, and derives a playback volume from the music stream. It also
 * loads two key sounds into soundPool and starts the cookie and data caches. Lifecycle callbacks
 * keep mCurrentActivity pointing at the foreground activity, and execute() runs background work on
 * one shared, lazily built thread pool.
 */
package com.prisavo.wae;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.prisavo.tools.DataCacher;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WaeApplication extends Application
{
	public static boolean MARK = true;

    public static final int SOUND_POOL_SIZE = 10;

    public static String DESTDIR = "";

    public static HashMap<String, String> localDrawableMap = new HashMap<String, String>();

    public static final String MAIN_SP_TAG = "MAIN";

    public static final String INDEX_PAGE_IN_SP_TAG = "INDEX_PAGE";

	/**
	 * default SOUND_VOLUME_RATE
	 */
	public static float SOUND_VOLUME_RATE = 0.5f;

	public static Typeface localtypeface = null;

	/**
	 * Set in attachBaseContext, so getWaeApplication returns null only before the application has
	 * been attached.
	 */
	public static WaeApplication uniWaeApp = null;

	/**
	 * Built by the first execute call and then shared by every later call.
	 */
	private static ThreadPoolExecutor threadPool = null;

    /**
     * Used both as the core thread count and as the queue capacity, and the pool may grow to four
     * times this: with 2 that is at most 8 threads and 2 waiting tasks.
     */
    private static final int THREAD_POOL_SIZE = 2;

	/**
	 * Writes to the debug log only while console message output is on, which onCreate switches on
	 * for debuggable builds.
	 */
	public static void log(String msg)
	{
		if (!WaeWebChromeClient.isOutputConsoleMessage)
		{
			return;
		}
		Log.d("WaeApp", msg);
	}

    //FOR native sound
    public AudioManager audioManager = null;

    /**
     * Plays up to SOUND_POOL_SIZE streams at once on the system stream; onCreate loads the key
     * sounds into it.
     */
    public SoundPool soundPool = new SoundPool(SOUND_POOL_SIZE, AudioManager.STREAM_SYSTEM, 5);

    /**
     * Maps the key codes 0 (ok sound) and 2 (focus-change sound) to the sound IDs that
     * soundPool.load returned.
     */
    public HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>(SOUND_POOL_SIZE);

    /**
     * Playback volume in the range 0 to SOUND_VOLUME_RATE, recomputed in onCreate from the music
     * stream level.
     */
    public float soundVolumeOfMyShelf = 1f;

    /**
     * Maintained by the lifecycle callbacks registered in onCreate; null while no activity holds
     * the slot.
     */
    Activity mCurrentActivity = null;

	@Override
	protected void attachBaseContext(Context base)
	{
		
		// Stored before anything else so the static getter works from the moment the base context
		// attaches.
		uniWaeApp = this;
		super.attachBaseContext(base);
        // getSystemService needs the attached base context, so this runs after super; onCreate
        // repeats the null check.
        if(this.audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
	}
	
	/**
	 * Exposes the protected attach step to outside callers, which also sets uniWaeApp and
	 * audioManager.
	 */
	public void attachBaseContextPublic(Context base)
	{
		attachBaseContext(base);
	}
	
	public static WaeApplication getWaeApplication()
	{
		return uniWaeApp;
	}

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }

	/**
	 * On Android 9 and later, each process that uses WebView needs its own data directory suffix,
	 * so the process name is used. If no name is found, WebView keeps its default directory.
	 */
	private void initWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(getApplicationContext());
            if (null == processName) return;
            WebView.setDataDirectorySuffix(processName);
        }
    }

    /**
     * Scans the running processes for the entry whose pid equals this process's pid and returns
     * its name; it returns null for a null context or when nothing matches.
     */
    public String getProcessName(Context cxt) {
        if (cxt == null) return null;
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }
        return null;
    }

	@Override
	public void onCreate()
	{
		// Runs first because the data directory suffix must be set before WebView is first used in
		// the process.
		initWebView();
		if (isApkDebugable(getApplicationContext())) {
			WaeSettings.s().isDebugMode = true;
			WaeWebChromeClient.isOutputConsoleMessage = true;
		}
		super.onCreate();
        // Example for the volume below: music volume 6 of a maximum 15, with SOUND_VOLUME_RATE
        // 0.5, gives 6 / 15 * 0.5 = 0.2.
        if (this.audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

		// 取得当前音量
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// 取得最大音量
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 取得当前音量（0.0--1.0并且乘以SOUND_VOLUME_RATE为最终音量）
		soundVolumeOfMyShelf = ((float) currentVolume / maxVolume) * SOUND_VOLUME_RATE;
        Log.d("WAE", "soundVolumeOfMyShelf :" + soundVolumeOfMyShelf);
        // Both descriptors are opened before either sound is loaded. If either asset cannot be
        // opened, neither sound is mapped and the error is only logged.
        if(soundPoolMap.isEmpty()) {
            try (AssetFileDescriptor focusFd = getAssets().openFd("audio/navigation_key.ogg");
                 AssetFileDescriptor okFd = getAssets().openFd("audio/ok_key.ogg")) {
                int focusChangeSound = soundPool.load(focusFd, 1);
                int okSound = soundPool.load(okFd, 1);
                Log.d("WAE", "soundPoolMap : focusChangeSound " + focusChangeSound);
                soundPoolMap.put(2, focusChangeSound);
                soundPoolMap.put(0, okSound);
                Log.d("WAE", "soundPoolMap : okSound " + okSound);
            } catch (IOException e) {
                Log.w("wae", "audio data isn't exist!");
                Log.w("wae", e.getMessage());
            }
        }
        // Creates the cookie sync singleton that later getInstance calls rely on.
        CookieSyncManager.createInstance(this);
		log("here to use FileOperateUtil to init cache ...");
		DataCacher.getDataCacher(this.getApplicationContext()).initCacheData();

        // Started and resumed always take the slot; created fills it only when it is empty. The
        // other callbacks clear it only if it still holds that same activity, so a late callback
        // from an old activity leaves a newer one in place.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                if(mCurrentActivity == null) {
                    mCurrentActivity = activity;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if(mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if(mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                if(mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if(mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });
	}

	/**
	 * Idle extra threads end after 3 seconds. Once all 8 threads are busy and 2 tasks are queued,
	 * the next task is rejected; the exception is logged and that task never runs.
	 */
	public static void execute(final Runnable runnable)
	{
		if (threadPool == null)
		{
			ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(THREAD_POOL_SIZE);
			threadPool = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE * 4, 3, TimeUnit.SECONDS, queue);
		}
		try
		{
			threadPool.execute(runnable);
		}
		catch (Exception e)
		{
            Log.d("Wae", "Application run thread meet exception: " + e.getLocalizedMessage());
		}
	}

    /**
     * 判断应用是否可调试，可调试时返回 true。
     */
    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {

        }
        // Any exception while reading the flags is swallowed and reported as not debuggable.
        return false;
    }

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory()
	{
		Log.w("wae", "WaeApplication on Low memory ");
		super.onLowMemory();
	}

    public Runnable resume_callback_for_notifyservice = null;
}
