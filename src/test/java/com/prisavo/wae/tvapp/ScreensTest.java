/*
 * Robolectric tests that start each web-app activity against the local portal from KtvHost and
 * check the URL it resolves and loads, its WebView scale, its P2P config text and how it handles a
 * forced stop. setUp starts the portal and resets shared static state (config name, default server
 * URL, load and UI modes) before every test, and tearDown stops it, so no test inherits another's
 * settings. The start helper turns name/value pairs into Intent extras for KtvHost.start. The
 * loads helper waits for the WebView to reach an unpacked package page, and scale reads the value
 * that ScaleShadow captured.
 */
package com.prisavo.wae.tvapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.*;
import com.prisavo.wae.cloud.settings.StartActivity;
import com.prisavo.wae.jsobject.UI.UISettings;
import com.prisavo.wae.localapp.LocalAppActivity;
import com.talmefen.smarttv.ktv.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.ScaleShadow.class)
public class ScreensTest {
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView { // keeps what Robolectric's WebView drops
        /**
         * Stays -1 when the activity never calls setInitialScale, which the SKIP case in
         * viewportOrSavedResolutionSetsTheScale checks.
         */
        int scale = -1;
        @Implementation protected void setInitialScale(int s) { scale = s; }
    }

    final android.app.Application app = RuntimeEnvironment.getApplication();
    String portal;

    @Before
    public void setUp() throws Exception {
        KtvHost.startPortal();
        portal = "127.0.0.1:" + KtvHost.portalPort + "/";
        TvAppActivity.config_name = "t100.xml";
        // Null means there is no default server, which tvAppUrlRules needs to reach the init page;
        // the fallback test sets it to the portal.
        InitDefaultDBService.mDefaultServerUrl = null;
        WaeSettings.s().loadmode = WaeSettings.LOADMODE.FAST;
        WaeSettings.s().uimode = WaeSettings.FORCE_TV_UI.AUTO;
    }

    @After
    public void tearDown() {
        KtvHost.stopPortal();
    }

    <T extends WaeActivity> T start(Class<T> cls, String... extras) {
        Intent i = new Intent(app, cls);
        // Extras are read in pairs, name then value, so start(PlayerActivity.class, "URLS", url)
        // puts one extra; an odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return KtvHost.start(cls, i);
    }

    static boolean loads(WaeActivity a, String page) throws InterruptedException {
        // Waits up to 10 s for a URL containing "20220427", then requires a file URL whose path
        // ends in that segment followed by the page; page is a regular expression, so callers
        // escape "?" as "\\?".
        return KtvHost.waitForUrl(KtvHost.webView(a), "20220427", 10000).matches("file:///.*/20220427/" + page);
    }

    static int scale(WaeActivity a) {
        return ((ScaleShadow) Shadow.extract(KtvHost.webView(a))).scale;
    }

    @Test
    public void startAndLocalAppLoadTheirAssetPages() {
        // StartActivity exits on back as the last activity and loads its bundled settings page,
        // not a server page.
        assertEquals(WaeSettings.BackAction.EXIT_LAST, start(StartActivity.class).backAction);
        assertEquals("file:///android_asset/html/settings/index.html", KtvHost.pageUrl);
        start(LocalAppActivity.class);
        assertEquals("file:///android_asset/html/localapp/index.html", KtvHost.pageUrl);
    }

    @Test
    public void tvAppStartedFromTheLauncherLoadsItsPackageFromTheSavedServer() throws Exception {
        // Launching home and waiting for its main page first makes the launcher save the server
        // address that getServerAddr later returns.
        Activity home = KtvHost.launch();
        KtvHost.waitForUrl(KtvHost.webView(home), "main_t100.html", 15000);
        home.startActivity(new Intent(home, TvAppActivity.class).putExtra("url", "index.html?song=7"));
        // getNextStartedActivity hands back the intent home passed to startActivity, so
        // TvAppActivity sees the same url extra.
        TvAppActivity a = KtvHost.start(TvAppActivity.class, shadowOf(home).getNextStartedActivity());
        // Expected: the saved address with http replaced by tva, then the package config, then "#"
        // and the relative url extra.
        assertEquals(WaeActivity.getServerAddr(home).replace("http", "tva") + "wae/release/t100.xml#index.html?song=7", a.mUrl);
        assertTrue(loads(a, "index.html\\?song=7"));
    }

    @Test
    public void tvApp2AndMobAppFallBackToTheDefaultServer() throws Exception {
        // With no saved server both activities fall back to this default; TvApp2 uses t100.xml and
        // MobApp uses ZIP_CONFIG.xml.
        InitDefaultDBService.mDefaultServerUrl = "http://" + portal;
        TvApp2Activity t = start(TvApp2Activity.class);
        assertEquals("tva://" + portal + "wae/release/t100.xml#index.html", t.mUrl);
        assertTrue(loads(t, "index.html"));
        MobAppActivity m = start(MobAppActivity.class);
        assertEquals("tva://" + portal + "wae/release/ZIP_CONFIG.xml#index.html", m.mUrl);
        assertTrue(loads(m, "index.html"));
    }

    @Test
    public void livetvAndPlayerLoadTheirPlayerPackages() throws Exception {
        LivetvActivity.default_pkgurl = "tva://" + portal + "wae3/player/livetvplayer.xml";
        assertTrue(loads(start(LivetvActivity.class), "index.html"));
        PlayerActivity.default_pkgurl = "tva://" + portal + "wae3/player/vodplayer.xml";
        assertTrue(loads(start(PlayerActivity.class, "URLS", "http://" + portal + "a.mp4"), "index.html"));
    }

    @Test
    public void tvAppUrlRules() throws Exception {
        String abs = "http://" + portal + "download/portal_27/html/main_t100.html";
        // An absolute url extra is used unchanged and loaded directly.
        assertEquals(abs, start(TvAppActivity.class, "url", abs).mUrl);
        assertEquals(abs, KtvHost.pageUrl);
        // no saved or default server: the init page, told what to open
        assertEquals("file:///android_asset/html/init/init0.html#wae/release/t100.xml#songs.html",
                start(TvAppActivity.class, "url", "songs.html").mUrl);
        // SYNC load mode plus a saved mainhosturl in JS_CONFIG make the activity use the server
        // package; with no url extra the result ends in "##index.html".
        WaeSettings.s().loadmode = WaeSettings.LOADMODE.SYNC;
        app.getSharedPreferences("JS_CONFIG", 0).edit().putString("mainhosturl", "http://" + portal).commit();
        ActivityController<TvAppActivity> c = Robolectric.buildActivity(TvAppActivity.class, new Intent(app, TvAppActivity.class)).setup();
        assertEquals("tva://" + portal + "wae/release/t100.xml##index.html", c.get().mUrl);
        assertTrue(loads(c.get(), "index.html"));
        // newIntent on the same controller replaces the url of the running activity.
        c.newIntent(new Intent().putExtra("url", "songs.html"));
        assertEquals("tva://" + portal + "wae/release/t100.xml#songs.html", c.get().mUrl);
        // An empty url extra leaves the previous url, songs.html, in place.
        c.newIntent(new Intent().putExtra("url", new String())); // not the "" literal, as from another process
        assertEquals("tva://" + portal + "wae/release/t100.xml#songs.html", c.get().mUrl);
        // stop=force finishes a running activity; given in the start intent, it finishes the
        // activity before any views are created.
        c.newIntent(new Intent().putExtra("stop", "force"));
        assertTrue(c.get().isFinishing());
        TvAppActivity stopped = start(TvAppActivity.class, "stop", "force");
        assertTrue(stopped.isFinishing() && stopped.views.isEmpty());
    }

    @Test
    public void viewportOrSavedResolutionSetsTheScale() {
        int w = app.getResources().getDisplayMetrics().widthPixels;
        float d = app.getResources().getDisplayMetrics().scaledDensity;
        Intent i = new Intent(app, TvAppActivity.class).putExtra("url", "file:///android_asset/html/localapp/index.html");
        // Expected scale is widthPixels * 100 / 1280 in int arithmetic, then divided by
        // scaledDensity and truncated: width 1920 and density 1.5 give 150 / 1.5 = 100.
        assertEquals((int) (w * 100 / 1280 / d), scale(KtvHost.start(TvAppActivity.class, new Intent(i).putExtra("viewport", 1280))));
        // A saved resolution of "720" gives MobAppActivity, with no viewport extra, the same scale
        // as viewport 1280.
        app.getSharedPreferences(UISettings.PrefName, 0).edit().putString(UISettings.Resolution, "720").commit();
        assertEquals((int) (w * 100 / 1280 / d), scale(KtvHost.start(MobAppActivity.class, new Intent(i).setClass(app, MobAppActivity.class))));
        // SKIP UI mode leaves setInitialScale uncalled even with the saved resolution, so the
        // shadow keeps -1.
        WaeSettings.s().uimode = WaeSettings.FORCE_TV_UI.SKIP;
        assertEquals(-1, scale(KtvHost.start(TvAppActivity.class, i)));
    }

    @Test
    public void readP2PconfigReadsTheAssetAndTurnsOnLoggingWhenDebugging() {
        // The debug flag picks the log_mode line in the returned text: none when false, std when
        // true.
        assertTrue(LivetvActivity.readP2Pconfig(app, false).contains("\nlog_mode=none"));
        assertTrue(LivetvActivity.readP2Pconfig(app, true).contains("\nlog_mode=std"));
    }

    @Test
    public void forceStopCallsThroughToTheActivitysOnCreate() {
        for (Class<? extends Activity> cls : Arrays.asList(TvAppActivity.class, MobAppActivity.class)) {
            // create() runs only onCreate, and the stop extra makes the activity finish inside it.
            Activity a = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("stop", "force")).create().get();
            // the platform throws after onCreate unless it called through (Robolectric does not check)
            assertTrue(cls.getName(), (Boolean) ReflectionHelpers.getField(a, "mCalled"));
            assertTrue(a.isFinishing());
        }
    }
}
