/*
 * Tests the KTV app end to end under Robolectric through KtvHost. Each test launches HomeActivity
 * from the launcher intent and checks what the app loads, sends or shows in reply to keys,
 * broadcasts and portal state. Every test starts with the portal host mapped to a closed port, and
 * only tests that call startPortal get the local portal folder; the server is stopped after each
 * test. Key presses go through key(), which idles the looper once after the whole sequence.
 * WaePackage is also tested directly against a local folder server, for version updates and for
 * falling back to another config.
 */
package com.talmefen.smarttv.ktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WaeHtmlResDownloadService;
import com.prisavo.wae.pak.WaePackage;
import com.talmefen.standin.FolderHttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Runs before every test, so a mapping left pointing at a server an earlier test stopped does
     * not carry over. A startPortal call later in the test replaces this mapping.
     */
    @Before
    public void portalDown() {
        KtvHost.portalDown();
    }

    /**
     * Runs even when a test fails, so a started portal does not outlive its test.
     */
    @After
    public void stop() {
        KtvHost.stopPortal();
    }

    private static void key(Activity activity, int... codes) {
        for (int code : codes) {
            // Each code is sent as a down event followed by an up event, the pair a remote key
            // produces.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // Work the keys posted to the main looper runs here, once, after every key in the sequence
        // has been dispatched.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherIntentStartsHomeAndLoadsThePortalPackage() throws Exception {
        KtvHost.startPortal();
        Activity activity = KtvHost.launch();
        assertEquals(HomeActivity.class, activity.getClass());
        assertTrue(activity.getApplication() instanceof TvaApp);
        // Allows up to 15 seconds for the package to download and unpack. On a timeout waitForUrl
        // still returns the last page, so the match below is what fails.
        String url = KtvHost.waitForUrl(KtvHost.webView(activity), "main_t100.html", 15000);
        // The page must come from the unpacked package on disk, not from the server or from the
        // assets.
        assertTrue(url, url.matches("file:///.*/20220427/portal_27/html/main_t100.html"));
        // URI.create turns the file URL back into a path, so the unpacked page itself can be read.
        assertFalse(FileUtils.readFileToString(new File(URI.create(url)), "UTF-8").contains("hidden"));
        List<String> sent = new ArrayList<String>();
        // Collects the action of every broadcast the app has sent since it launched.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) sent.add(i.getAction());
        assertTrue(sent.toString(), sent.contains("com.talmefen.launcher.create.BROADCAST")
                && sent.contains("com.talmefen.launcher.start.BROADCAST"));
    }

    @Test
    public void withThePortalDownTheLoadingPageShows() throws Exception {
        WaeWebView view = KtvHost.webView(KtvHost.launch());
        // No startPortal call here, so the @Before mapping to port 1 is in force.
        assertEquals("file:///android_asset/html/loading/index.html", KtvHost.waitForUrl(view, "loading", 5000));
    }

    @Test
    public void backAtTheRootToastsFirstThenExitsAndOtherKeysResetTheCount() throws Exception {
        Activity activity = KtvHost.launch();
        // The first Back only shows the toast; the activity keeps running.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("Press Back again to exit...", ShadowToast.getTextOfLatestToast());
        key(activity, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ESCAPE);
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hotKeySequenceOpensTheCleanDialogAndAnyOtherKeyBreaksIt() throws Exception {
        Activity activity = KtvHost.launch();
        int r = KeyEvent.KEYCODE_DPAD_RIGHT, d = KeyEvent.KEYCODE_DPAD_DOWN, l = KeyEvent.KEYCODE_DPAD_LEFT, u = KeyEvent.KEYCODE_DPAD_UP;
        // An ENTER placed inside the eight keys right, right, down, down, left, left, up, up
        // breaks the sequence, so no dialog opens.
        key(activity, r, r, d, d, KeyEvent.KEYCODE_ENTER, l, l, u, u);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The same eight keys, unbroken and after a leading ENTER, open the dialog.
        key(activity, KeyEvent.KEYCODE_ENTER, r, r, d, d, l, l, u, u);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.talmefen.ott.v2017.R.string.confirm_clean), shadowOf(dialog).getMessage());
        // These are key-down events only, and they go to the dialog rather than to the activity.
        for (int i = 0; i < 10; i++) dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, u));
        assertFalse(dialog.isShowing());
        assertEquals("file:///android_asset/html/settings/local.html", shadowOf(KtvHost.webView(activity)).getLastLoadedUrl());
        // open throws IOException if the page is not among the app's assets, so this checks that
        // the loaded URL names a real file.
        activity.getAssets().open("html/settings/local.html").close();
    }

    @Test
    public void menuThreeTimesDownloadsAndUnpacksTheResourcePackage() throws Exception {
        KtvHost.startPortal();
        Activity activity = KtvHost.launch();
        // Three Menu presses in a row start the resource download service.
        key(activity, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU);
        // Any other services started at launch are skipped over.
        Intent started = KtvHost.nextStartedService(WaeHtmlResDownloadService.class);
        assertEquals(1, started.getIntExtra("FOLDER_NAME_TAG", 0));
        String config = started.getStringExtra("ZIP_CONFIG_ADDR");
        // Robolectric only records startService calls, so the service is built and its command is
        // run by hand, with flags 0 and start id 1.
        Robolectric.buildService(WaeHtmlResDownloadService.class, started).create().startCommand(0, 1);
        WaePackage pak = null;
        for (int i = 0; i < 100 && (pak == null || pak.getCurrentPath().isEmpty()); i++) {
            Thread.sleep(100);
            pak = new WaePackage(activity, config.replace("tva://", "http://"), config);
        }
        assertTrue(new File(pak.getCurrentPath(), "portal_27/html/main_t100.html").isFile());
    }

    @Test
    public void closeBroadcastFinishesTheActivity() throws Exception {
        Activity activity = KtvHost.launch();
        // The Action extra selects what the event does; here it is Close.
        activity.sendBroadcast(new Intent("com.talmefen.wae.event").putExtra("Action", "Close"));
        // Broadcasts are delivered through the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void welcomeImageCoversThePageUntilThePortalHasLoaded() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "welcome.png");
        // Writes a 4 by 4 PNG, at quality 100, as the welcome image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        // welcome.loc holds the image's path, and both files sit in the app's files dir.
        FileUtils.write(new File(image.getParentFile(), "welcome.loc"), image.getPath());
        KtvHost.startPortal();
        HomeActivity activity = (HomeActivity) KtvHost.launch();
        // While the image is shown, the web layout stays hidden.
        assertEquals(View.INVISIBLE, activity.waelayout.getVisibility());
        // Six 0 presses start an activity with the link OPEN action, even while the welcome image
        // covers the page.
        for (int i = 0; i < 6; i++) key(activity, KeyEvent.KEYCODE_0);
        assertEquals("com.prisavo.myapp.link.OPEN", shadowOf(activity).getNextStartedActivity().getAction());
        KtvHost.waitForUrl(KtvHost.webView(activity), "main_t100.html", 15000);
        // Advances Robolectric's clock by 4 seconds, so work posted with a delay after the page
        // finished gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, activity.waelayout.getVisibility());
        // The last script the WebView ran must be the showWindow call, wrapped so that a page
        // without that function throws nothing.
        assertEquals("try{ showWindow(); } catch(e){}", shadowOf(KtvHost.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void portalUrlIsBuiltFromATvaRootAndTheServerIsSaved() throws Exception {
        HomeActivity activity = (HomeActivity) KtvHost.launch();
        // Traced: the scheme and host are lowercased, download/ZIP_CONFIG_27.xml is appended to
        // the root, and the portal page follows a single '#'. This call runs under whatever
        // loadmode is in force after launch.
        assertEquals("tva://host:1/download/ZIP_CONFIG_27.xml#portal_27/html/main_t100.html", activity.getPortalURL("TVA://Host:1/"));
        // The root is also saved under mainhosturl in the JS_CONFIG preferences, with tva turned
        // into http.
        assertEquals("http://host:1/", activity.getSharedPreferences("JS_CONFIG", 0).getString("mainhosturl", ""));
        // WaeSettings.s() is shared, so this change holds for the calls below. AUTO puts a second
        // '#' before the page.
        WaeSettings.s().loadmode = WaeSettings.LOADMODE.AUTO;
        assertEquals("tvas://h/download/ZIP_CONFIG_27.xml##portal_27/html/main_t100.html", activity.getPortalURL("tvas://h/"));
        WaeSettings.s().loadmode = WaeSettings.LOADMODE.FAST;
        // In FAST mode, a URL that already names a page after '#' comes back unchanged.
        assertEquals("tva://h/#page", activity.getPortalURL("tva://h/#page"));
        // For an http URL only the scheme is lowercased, and no package path is added.
        assertEquals("http://h/", activity.getPortalURL("HTTP://h/"));
        // A null root gives the empty string rather than an exception.
        assertEquals("", activity.getPortalURL(null));
    }

    @Test
    public void packageUpdatesOnlyToANewerVersion() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portal");
        // The unpacked portal_27 folder is copied to p under a fresh root, which the server below
        // serves.
        FileUtils.copyDirectory(new File("stubs/portal/download/portal_27"), new File(root, "p"));
        FolderHttpServer server = new FolderHttpServer(root);
        String config = "http://127.0.0.1:" + server.start(0) + "/c.xml";
        try {
            // Versions 2, 2, 3 and 1 are tried in order. The first install and the newer version
            // come from the network; the same version and the older one leave the installed
            // package as it is.
            int[] expected = {WaePackage.UPDATE_NETWORK, WaePackage.UPDATE_SAME, WaePackage.UPDATE_NETWORK, WaePackage.UPDATE_SAME};
            String[] versions = {"2", "2", "3", "1"};
            for (int i = 0; i < versions.length; i++) {
                // Each round rewrites the config with only the version changed, and the new
                // WaePackage below reads it fresh.
                FileUtils.write(new File(root, "c.xml"), "<r><string version=\"" + versions[i] + "\" url=\"p.zip\" name=\"p\"/></r>");
                WaePackage pak = new WaePackage(RuntimeEnvironment.getApplication(), config, config);
                assertEquals("version " + versions[i], expected[i], pak.update_pkg());
            }
            // After versions 2, 3 and 1, the installed path is the folder for version 3, so
            // version 1 did not replace it.
            assertTrue(new WaePackage(RuntimeEnvironment.getApplication(), config, config).getCurrentPath().endsWith("/3"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void launcherTakesAUrlExtraOnlyFromItsPortalServer() throws Exception {
        Intent launch = KtvHost.launch().getIntent();
        // A file URL on the device is not taken as the page.
        HomeActivity other = KtvHost.start(HomeActivity.class, new Intent(launch).putExtra("url", "file:///sdcard/page.html"));
        assertNotEquals("file:///sdcard/page.html", other.mUrl);
        String page = WaeActivity.getServerAddr(other).replace("http", "tva") + "download/ZIP_CONFIG_27.xml#songs.html";
        // A url extra on the portal server's tva address is kept unchanged as mUrl.
        assertEquals(page, KtvHost.start(HomeActivity.class, new Intent(launch).putExtra("url", page)).mUrl);
    }

    @Test
    public void packageConfigFallsBackToALocalAssetConfig() throws Exception {
        // The two config addresses are separated by '|'. The http one on closed port 1 fails, so
        // the asset config is the one that must end up saved.
        WaePackage pak = new WaePackage(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/c.xml|file:///android_asset/config.xml", "");
        pak.downloadConfig();
        // updateConfigPath is private, so reflection reads where downloadConfig saved the config.
        String saved = ReflectionHelpers.getField(pak, "updateConfigPath");
        assertTrue(FileUtils.readFileToString(new File(saved), "UTF-8").contains("ZIP_URL_CONFIG"));
    }
}
