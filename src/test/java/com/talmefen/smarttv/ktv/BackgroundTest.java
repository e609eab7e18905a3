/*
 * Robolectric tests for the work around the web page: notices fetched by NotificationService and
 * shown as a scrolling marquee, the launcher's screen on/off receiver and RenderService binding,
 * and DeviceInfoService answering through its binder. Time moves by idling the paused main looper,
 * while waitMarquee mixes short real sleeps with 100 ms looper steps so background fetches can
 * finish. launchWithNotices serves a folder over FolderHttpServer, points
 * TvLauncherActivity.message_url at it, launches the app and runs the service by hand. tearDown
 * stops both servers and clears message_url.
 */
package com.talmefen.smarttv.ktv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prisavo.service.DeviceInfoService;
import com.prisavo.service.IDeviceInfo;
import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.cloud.settings.StartActivity;
import com.prisavo.wae.uiAcceleration.RenderService;
import com.talmefen.ott.v2017.R;
import com.talmefen.service.notification.DlgMarqueeNew;
import com.talmefen.service.notification.NotificationService;
import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.talmefen.standin.FolderHttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launchWithNotices; other tests leave it null, hence the null check in tearDown.
     */
    FolderHttpServer messages;

    @Before
    public void setUp() throws Exception {
        KtvHost.startPortal();
    }

    @After
    public void tearDown() {
        KtvHost.stopPortal();
        if (messages != null) messages.stop();
        TvLauncherActivity.message_url = null;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due, so posted delays elapse
        // with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String marquee(WaeActivity a) {
        // mytview exists only while a marquee is shown, so null means none is on screen.
        TextView t = a.getRootView().findViewById(R.id.mytview);
        return t == null ? null : t.getText().toString().trim();
    }

    static String waitMarquee(WaeActivity a, boolean shown) throws InterruptedException {
        // Up to 100 rounds, each sleeping 20 ms of real time and advancing the looper 100 ms,
        // until whether a marquee exists matches shown; returns the text then, or null.
        for (int i = 0; i < 100 && (marquee(a) != null) != shown; i++, idle(100)) Thread.sleep(20);
        return marquee(a);
    }

    /** Launches the app with its notices from {@code folder}'s notices.json and runs the service it starts. */
    WaeActivity launchWithNotices(File folder) throws Exception {
        messages = new FolderHttpServer(folder);
        TvLauncherActivity.message_url = "http://127.0.0.1:" + messages.start(0) + "/notices.json";
        WaeActivity home = (WaeActivity) KtvHost.launch();
        // Robolectric only records started services, so the launcher's intent for
        // NotificationService is fetched and the service is created and started here.
        Robolectric.buildService(NotificationService.class, KtvHost.nextStartedService(NotificationService.class)).create().startCommand(0, 1);
        return home;
    }

    @Test
    public void noticesFromTheMessageServerShowOneAfterAnotherAndHide() throws Exception {
        WaeActivity home = launchWithNotices(new File("stubs/messages"));
        // Notices from stubs/messages show in file order; each stays at least 29 s of looper time,
        // then hides before the next appears.
        assertEquals("Notice: The KTV rooms close at 2 a.m. tonight.", waitMarquee(home, true));
        idle(29000);
        assertNotNull(marquee(home));
        assertNull(waitMarquee(home, false));
        assertEquals("New songs this week: see the portal.", waitMarquee(home, true));
        idle(29000);
        assertNotNull(marquee(home));
        assertNull(waitMarquee(home, false));
    }

    @Test
    public void aNoticeWithAColourAndroidDoesNotKnowCostsOnlyItself() throws Exception {
        File folder = new File(app.getCacheDir(), "messages");
        // The first notice's text colour is one Android cannot parse; only that notice is dropped,
        // and the next one is still shown.
        FileUtils.write(new File(folder, "notices.json"), "[{\"content\": \"pink\", \"text_color\": \"pink\"}, {\"content\": \"shown\"}]", "UTF-8");
        assertEquals("shown", waitMarquee(launchWithNotices(folder), true));
    }

    @Test
    public void marqueeScrollsAlongItsEdgeAndIsRemovedAfterItsDuration() {
        WaeActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int pos = 0; pos < 4; pos++) {
            NoticeItemInfo n = new NoticeItemInfo();
            n.position = pos;
            n.content = "position " + pos;
            new DlgMarqueeNew(a).popDialog(n, 5000);
            idle(3500);
            // Even positions use mytview2 scrolling vertically, odd positions use mytview
            // scrolling horizontally.
            boolean side = pos % 2 == 0; // left, right: scrolls vertically
            TextView t = a.getRootView().findViewById(side ? R.id.mytview2 : R.id.mytview);
            assertEquals(View.VISIBLE, ((View) t.getParent()).getVisibility());
            assertTrue("position " + pos, side ? t.getScrollX() == 0 && t.getScrollY() != 0 : t.getScrollY() == 0 && t.getScrollX() != 0);
            // 3.5 s plus 2.1 s exceeds the 5 s duration, so the lint view must already be removed.
            idle(2100);
            assertNull("position " + pos, a.getRootView().findViewById(R.id.lint));
        }
        DlgMarqueeNew d = new DlgMarqueeNew(a);
        NoticeItemInfo n = new NoticeItemInfo();
        n.position = 3;
        n.content = "again";
        // A 1 s duration ends before scrolling starts; afterwards the same DlgMarqueeNew is not
        // playing and can pop the notice again.
        d.popDialog(n, 1000); // stopped before it starts scrolling
        idle(3500);
        assertFalse(d.isPlaying());
        d.popDialog(n, 5000);
        idle(3500);
        assertTrue(a.getRootView().findViewById(R.id.mytview).isShown());
        idle(2100);
        assertNull(a.getRootView().findViewById(R.id.lint));
    }

    @Test
    public void theLauncherHooksTheScreenReceiverAndBindsTheRenderServiceTillDestroyed() throws Exception {
        Intent ri = new Intent(app, RenderService.class);
        RenderService rs = Robolectric.buildService(RenderService.class, ri).create().get();
        IBinder b = rs.onBind(ri);
        // Bind requests for RenderService receive this binder, so the launcher should expose it
        // through getUiAcclerationRender.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ri, ri.getComponent(), b);
        WaeActivity home = (WaeActivity) KtvHost.launch();
        assertSame(b, home.getUiAcclerationRender());
        KtvHost.waitForUrl(KtvHost.webView(home), "main_t100.html", 15000);
        // Runs 600 ms of pending looper work after the page load before broadcasting.
        idle(600);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idle(0) dispatches the broadcast on the main looper; the receiver forwards each screen
        // event to the page as a javascript: URL.
        idle(0);
        assertEquals("javascript:try{wae.onScreenOff();}catch(e){console.log(e);}", shadowOf(KtvHost.webView(home)).getLastLoadedUrl());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertEquals("javascript:try{wae.onScreenOn();}catch(e){console.log(e);}", shadowOf(KtvHost.webView(home)).getLastLoadedUrl());
        // Destroying the launcher makes the render service stop itself and unbinds its single
        // connection.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        assertTrue(shadowOf(rs).isStoppedBySelf());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void deviceInfoServiceAnswersGetDeviceIdThroughItsBinder() throws Exception {
        // With ID type "wlan" the device ID comes from the Wi-Fi MAC: "AA-BB-CC-00-11-22" gives
        // "Waabbcc001122", a W followed by the lowercase hex digits with the separators removed.
        KtvHost.wifiMac("AA-BB-CC-00-11-22");
        new DeviceIDUtil(app).setDeivceIDType("wlan");
        Intent i = new Intent(app, DeviceInfoService.class);
        IBinder stub = Robolectric.buildService(DeviceInfoService.class, i).create().get().onBind(i);
        // as in another process: through the Proxy and Parcels
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int c, Parcel d, Parcel r, int f) throws RemoteException {
                return stub.transact(c, d, r, f);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), remote);
        IDeviceInfo[] got = new IDeviceInfo[1];
        app.bindService(i, new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { got[0] = IDeviceInfo.Stub.asInterface(b); }
            public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        // Runs the posted onServiceConnected so got[0] is set before getDeviceID is called.
        idle(0);
        assertEquals("Waabbcc001122", got[0].getDeviceID());
    }
}
