package com.talmefen.smarttv.ktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.prisavo.wae.WaeWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void stop() {
        KtvHost.stopPortal();
    }

    @Test
    public void launcherIntentStartsHomeAndLoadsThePortalPackage() throws Exception {
        KtvHost.startPortal();
        Activity activity = KtvHost.launch();
        assertEquals(HomeActivity.class, activity.getClass());
        assertTrue(activity.getApplication() instanceof TvaApp);
        String url = KtvHost.waitForUrl(KtvHost.webView(activity), "main_t100.html", 15000);
        assertTrue(url, url.matches("file:///.*/20220427/portal_27/html/main_t100.html"));
    }

    @Test
    public void withThePortalDownTheLoadingPageShows() throws Exception {
        System.setProperty("ktv.host.map", "ktv-server.example=127.0.0.1:1");
        WaeWebView view = KtvHost.webView(KtvHost.launch());
        assertEquals("file:///android_asset/html/loading/index.html", KtvHost.waitForUrl(view, "loading", 5000));
    }
}
