/*
 * Holds the engine's options as public fields of one instance reached through s(), plus a few
 * static fields and the enums these fields take. Nothing here synchronizes, so readers see
 * whatever was last written. The constructor seeds the permissions map and the wae page-init
 * script; encodeURIComponent is a stateless helper.
 */
package com.prisavo.wae;

import android.content.Context;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** The engine's settings: one shared instance, set by the activities and read everywhere. */
public class WaeSettings {
    public enum LOADMODE {NO_BLOCKING, FORCE_SYNC, FAST, SYNC, AUTO}

    public enum FORCE_TV_UI {AUTO, SKIP, UI1080, UI720}

    public enum BackAction {DO_NOTHING, EXIT, RETAIN_SOLE_WEBVIEW, SKIP, EXIT_LAST_FORCE, CLEAN_EXIT_LAST_FORCE, EXIT_LAST, EXIT_DBBACK_LAST, CONFIRM}

    public enum ActionForSystemBar {NONE, AUTO_HIDE, FORCE_HIDE}

    public enum SIZEMODE {NONE, PADDING, SCALE}

    public enum ResReleaseAction {NONE, CLEARALL}

    public enum TVA_BACK_MODE {NONE, ESCASBACK, BACKESCFORCEGOBACK}

    public enum TVA_HOME_TYPE {INTERNAL, EXTERNAL}

    /**
     * Created eagerly with the class, so s() never returns null.
     */
    private static final WaeSettings settings = new WaeSettings();

    public static int defaultBackgroundColor = Color.BLACK;
    public static boolean useNewEvalFeature = true;
    public static TVA_BACK_MODE BACK_MODE = TVA_BACK_MODE.NONE;

    public boolean isDebugMode = false;
    public boolean force_Reset_Font = false;
    public boolean autoupdate_byjs = false;
    public boolean needPlayKeySound = false;
    public boolean useSystemWebview = false;
    public boolean isDialogAllowCancel = true;
    public boolean Dialog_Enable_Go = true;
    public boolean Dialog_Enable_Search = true;
    public boolean supportVideoElements = true;
    public boolean hideTvaUpdateProgress = true;
    public boolean useLocalImageCache = false;
    public boolean loadJsOnLoading = false;
    public boolean enableExtraMediaTracker = false;
    public boolean requestStoragePermission = false;
    public boolean disableIM = false;
    public int Use_Padding_Compatiable_TVSize_PaddingX = 0;
    public int Use_Padding_Compatiable_TVSize_PaddingY = 0;
    public SIZEMODE Use_Padding_Compatiable_TVSize = SIZEMODE.NONE;
    public ActionForSystemBar actionForSystemBar = ActionForSystemBar.AUTO_HIDE;
    public ResReleaseAction resReleaseAction = ResReleaseAction.NONE;
    public long minKeyRepeatMS = 0;
    public String dbback_msg = "Press Back again to exit...";
    public int maxCacheSize = 8 * 1024 * 1024;
    public LOADMODE loadmode = LOADMODE.AUTO;
    public FORCE_TV_UI uimode = FORCE_TV_UI.AUTO;
    public String tvaLoaderUrl = null;
    public String tvaPathErrorUrl = "file:///android_asset/html/loading/index.html";
    public Runnable tvaPathErrorRunnable = null;
    public String mPlayerUserAgent = null;
    public Map<String, String> permissions = new HashMap<String, String>();
    public Map<String, String> preloadScripts = new HashMap<String, String>();

    private WaeSettings() {
        permissions.put("default", "");
        permissions.put("file://", "");
        // Defines the page's `wae` object once per page: the events MessageManager sends, and the lifecycle calls.
        preloadScripts.put("_js_pageinit", "if(!window.wae){window.wae={handlers:{},"
                + "on:function(id,f){this.handlers[id]=f;},"
                + "onMessage:function(id,ev){var f=this.handlers[id];if(f)f.apply(null,Array.prototype.slice.call(arguments,1));},"
                + "onResume:function(){},onPause:function(){},onUpdate:function(u){}};}");
    }

    /**
     * Every caller gets the same object, so a change made through it is seen everywhere.
     */
    public static WaeSettings s() {
        return settings;
    }

    /**
     * Always null in this class.
     */
    public String getWebViewUserAgent() {
        return null;
    }

    /**
     * Always INTERNAL in this class.
     */
    public TVA_HOME_TYPE getHomeType() {
        return TVA_HOME_TYPE.INTERNAL;
    }

    /**
     * The context's private files folder as an absolute path; getFilesDir creates the folder if it
     * is missing.
     */
    public String getTVAHOME(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** Encodes as JavaScript's encodeURIComponent does, so that decodeURIComponent gives the text back. */
    public static String encodeURIComponent(String s) {
        // URLEncoder does form encoding, so its output is patched: '+' becomes %20, and ! ' ( ) ~,
        // which encodeURIComponent leaves alone, are restored. For example, "a b!(c)" gives
        // "a%20b!(c)" and "a+b" gives "a%2Bb". Null encodes as the empty string.
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("%21", "!")
                    .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
