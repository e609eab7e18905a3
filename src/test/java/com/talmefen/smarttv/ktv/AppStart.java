/*
 * Launches the app once and waits up to 15 s for the main page. It then prints the started
 * activity, its application class, the loaded URL and the classes bound to the page as iwae and
 * waeparams. The portal is stopped in finally even when the launch or the wait throws.
 */
package com.talmefen.smarttv.ktv;

import android.app.Activity;

import com.prisavo.wae.WaeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: starts the portal stand-in (unless -Dportal=down), launches the app under Robolectric and
 * prints what it did. Not part of the default test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // With -Dportal=down the portal is not started and portalDown runs instead.
        if (!"down".equals(System.getProperty("portal"))) KtvHost.startPortal();
        else KtvHost.portalDown();
        try {
            Activity activity = KtvHost.launch();
            WaeWebView view = KtvHost.webView(activity);
            String url = KtvHost.waitForUrl(view, "main_t100.html", 15000);
            ShadowWebView shadow = shadowOf(view);
            System.out.println("== started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
            System.out.println("== WaeWebView loaded: " + url);
            // getJavascriptInterface returns null for a name that was never bound, so a missing
            // binding fails here with NullPointerException.
            System.out.println("== bound JS objects: iwae=" + shadow.getJavascriptInterface("iwae").getClass().getSimpleName()
                    + " waeparams=" + shadow.getJavascriptInterface("waeparams").getClass().getSimpleName());
        } finally {
            KtvHost.stopPortal();
        }
    }
}
