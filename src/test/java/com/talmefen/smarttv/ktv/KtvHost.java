/*
 * Runs the app under Robolectric as a device and its network would. startPortal serves the
 * stubs/portal folder over HTTP on a local port and sets the ktv.host.map system property to point
 * the portal host there. portalDown points the same property at port 1 instead, and the property
 * stays set for the whole JVM until one of them changes it. launch resolves the manifest's
 * launcher activity, and start drives its lifecycle while keeping the page onCreate asked for in
 * the shared static pageUrl. waitForUrl pumps the main looper until a page URL shows up and then
 * replays the page callbacks, because Robolectric's WebView records loads without running them.
 */
package com.talmefen.smarttv.ktv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeWebView;
import com.talmefen.standin.FolderHttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

/**
 * The host's part under Robolectric: starts the portal stand-in, starts the app through the manifest's launcher
 * intent, runs the looper, and calls the WebViewClient's page callbacks where a real WebView would.
 */
public class KtvHost {
    public static FolderHttpServer portal;
    /**
     * Stays -1 until startPortal runs; stopPortal leaves the old port value here.
     */
    public static int portalPort = -1;

    /** Starts the portal stand-in and maps the portal host to it. */
    public static void startPortal() throws Exception {
        portal = new FolderHttpServer(new File("stubs/portal"));
        // start(0) returns the port the server listens on, and that port goes into the host
        // mapping below.
        portalPort = portal.start(0);
        System.setProperty("ktv.host.map", "ktv-server.example=127.0.0.1:" + portalPort);
    }

    /** Maps the portal host to a closed port of this machine: the portal is down. */
    public static void portalDown() {
        // Nothing listens on port 1 of the local machine, so connections to the portal host are
        // refused.
        System.setProperty("ktv.host.map", "ktv-server.example=127.0.0.1:1");
    }

    public static void stopPortal() {
        // Checks for null, so it can run after tests that never started the portal.
        if (portal != null) portal.stop();
        portal = null;
    }

    public static Activity launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line then throws.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Starts an activity, noting the page its onCreate loaded (before onResume's javascript: call). */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        // Cleared first, so a URL left by an earlier start cannot be taken for this activity's
        // page.
        pageUrl = null;
        // getLastLoadedUrl holds only the latest load, so it is read before start and resume run.
        // If there are no views, pageUrl stays null until waitForUrl records one. The cast throws
        // for an activity that is not a WaeActivity.
        if (!((WaeActivity) controller.get()).views.isEmpty()) track(webView(controller.get()));
        // Runs the rest of the lifecycle up to a visible activity, which is what callers get back.
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Takes the services the app started, in order, up to the first of class cls. */
    public static Intent nextStartedService(Class<?> cls) {
        Intent started;
        // Services of other classes are taken off Robolectric's queue and dropped, so a later call
        // will not see them.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(cls.getName()));
        return started;
    }

    /** The wifi MAC the platform reports. */
    public static void wifiMac(String mac) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        // After this, getConnectionInfo on the WifiManager returns this WifiInfo carrying the
        // given MAC.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** The last page (not javascript:) URL the WebView was asked to load, as the host follows it. */
    public static String pageUrl;

    private static void track(WaeWebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // A javascript: load runs script in the current page, so it must not replace the page URL.
        // A null last URL leaves pageUrl as it was.
        if (url != null && !url.startsWith("javascript:")) pageUrl = url;
    }

    public static WaeWebView webView(Activity activity) {
        // getFirst throws NoSuchElementException when the activity has no views.
        return ((WaeActivity) activity).views.getFirst();
    }

    /** Runs the looper until the WebView was asked to load a page containing {@code part}; returns the last page. */
    public static String waitForUrl(WaeWebView view, String part, long ms) throws InterruptedException {
        // The deadline is wall-clock time. The sleeps let background threads, such as a package
        // download, make progress between idles.
        long end = System.currentTimeMillis() + ms;
        // The body always runs at least once, so an ms of 0 still idles the looper and records the
        // URL once.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            track(view);
            if (pageUrl != null && pageUrl.contains(part)) break;
            // With ms at 15000 this allows at most about 300 rounds, and fewer when idling itself
            // takes time.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // Reached on a match and on a timeout alike. The callbacks then fire for whatever page was
        // last recorded, which may not contain part, and the caller's assertion catches that case.
        pageLoaded(view, pageUrl);
        return pageUrl;
    }

    /** What a real WebView does when a page has loaded. */
    public static void pageLoaded(WaeWebView view, String url) {
        if (url == null) return;
        // onPageStarted is called before onPageFinished, with a null favicon.
        view.waeWebViewClient.onPageStarted(view, url, null);
        view.waeWebViewClient.onPageFinished(view, url);
        // Runs whatever the two callbacks posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
