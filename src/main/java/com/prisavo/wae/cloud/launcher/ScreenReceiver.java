/*
 * Keeps the launcher activity and an optional explicit WebView. On each screen-on or screen-off
 * broadcast, it runs the matching wae callback in that WebView through a javascript: URL.
 */
package com.prisavo.wae.cloud.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeWebView;

/**
 * Registered by TvLauncherActivity.hookScreenReceiver for ACTION_SCREEN_ON/OFF. Tells the page
 * through wae.onScreenOn() / wae.onScreenOff(), as WaeActivity does with wae.onResume()/onPause().
 */
public class ScreenReceiver extends BroadcastReceiver {
    TvLauncherActivity mainActivity;
    WaeWebView mainWebview;

    public void setMainActivity(TvLauncherActivity activity) {
        mainActivity = activity;
    }

    public void setMainWebview(WaeWebView view) {
        mainWebview = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        WaeActivity.log("ScreenReceiver " + action + " activity is " + mainActivity);
        // The activity's web view may be set after this receiver was hooked.
        WaeWebView view = mainWebview != null ? mainWebview : mainActivity == null ? null : mainActivity.mainWebView;
        // An explicitly set mainWebview is preferred; with neither one available, the broadcast is
        // dropped.
        if (view == null)
            return;
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // The try/catch keeps a page without this callback from throwing, and logs the error
            // to its console instead. Other actions do nothing.
            view.loadUrl("javascript:try{wae.onScreenOn();}catch(e){console.log(e);}");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            view.loadUrl("javascript:try{wae.onScreenOff();}catch(e){console.log(e);}");
        }
    }
}
