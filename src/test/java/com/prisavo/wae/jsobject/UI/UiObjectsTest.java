/*
 * Exercises the page's UI objects (image view, child webview, grids, settings and flipper),
 * created through the running activity's jsObjectHelper on a 1280x720 screen, where positions
 * given for a 1920-wide page are scaled. Each call runs on the test thread and then drains the
 * main looper; callAside moves the call to another thread when the object waits on the UI thread.
 * Events are checked by polling the last JavaScript a WebView evaluated for the expected
 * wae.onMessage text. DeviceWebView makes loadUrl and getUrl throw off the main thread, and stop
 * fails the test when the helper logged any throwable, so calls made on the wrong thread surface
 * as failures.
 */
package com.prisavo.wae.jsobject.UI;

import static android.view.KeyEvent.*;
import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.prisavo.wae.*;
import com.talmefen.ott.v2017.R;
import com.talmefen.smarttv.ktv.KtvHost;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

/** The page's UI objects, made and called through the running HomeActivity's iwae, on a 1280x720 TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = UiObjectsTest.DeviceWebView.class)
public class UiObjectsTest {
    /** Throws off the UI thread as a device's WebView does (Robolectric's does not). */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation protected void loadUrl(String url) { onUiThread(); super.loadUrl(url); }
        @Implementation protected String getUrl() { onUiThread(); return super.getUrl(); }
        /**
         * Shared by both shadowed methods; it throws whenever the caller is not on the main
         * looper's thread.
         */
        static void onUiThread() {
            if (!Looper.getMainLooper().isCurrentThread())
                throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
        }
    }

    WaeActivity a;
    WaeWebView web;

    @Before
    public void start() throws Exception {
        KtvHost.startPortal();
        a = (WaeActivity) KtvHost.launch();
        web = KtvHost.webView(a);
        KtvHost.waitForUrl(web, "main_t100.html", 15000);
    }

    @After
    public void stop() {
        KtvHost.stopPortal();
        // Every entry logged under the helper's tag must lack a throwable; one exception thrown by
        // any call fails the test here.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("WaeJsObjectHelper")) assertNull(l.msg, l.throwable); // no call threw
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs what became due; 0 runs only what
        // is ready now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int create(String cls) {
        int id = web.jsObjectHelper.create("UI." + cls);
        idle(0);
        return id;
    }

    String call(int id, String method, Object... args) {
        String r = web.jsObjectHelper.call(id, method, new JSONArray(Arrays.asList(args)).toString());
        // A thread without a Looper, as in callAside, leaves the idling to the test thread.
        if (Looper.myLooper() != null) idle(0);
        return r;
    }

    /** A call that waits on the UI thread, made from another thread as the page's bridge does. */
    String callAside(int id, String method, Object... args) throws Exception {
        String[] r = new String[1];
        Thread t = new Thread(() -> r[0] = call(id, method, args));
        t.start();
        while (t.isAlive()) idle(1);
        idle(0);
        return r[0];
    }

    <T> T obj(int id) {
        // Unchecked cast: the caller names the object's type through T.
        return (T) web.jsObjectHelper.objectPool.get(id);
    }

    static void sent(WebView to, int id, String eventAndArgs) throws Exception {
        String want = "wae.onMessage(" + id + "," + eventAndArgs + ")", got = null;
        // Up to 200 polls about 5 ms apart; "" + turns a null result into "null" so contains never
        // fails on it.
        for (int i = 0; i < 200 && !(got = "" + shadowOf(to).getLastEvaluatedJavascript()).contains(want); i++) {
            Thread.sleep(5);
            idle(0);
        }
        assertTrue(got, got.contains(want));
    }

    void sent(int id, String eventAndArgs) throws Exception {
        sent(web, id, eventAndArgs);
    }

    /** Robolectric lays the window out only once; lay it out as a frame would. */
    void key(int code) {
        if (code != 0) {
            a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
            idle(0);
        }
        View d = a.getWindow().getDecorView();
        int w = d.getWidth(), h = d.getHeight();
        // Measures exactly to the window's current size, then lays out again so new positions and
        // spacing take effect.
        d.measure(makeMeasureSpec(w, EXACTLY), makeMeasureSpec(h, EXACTLY));
        d.layout(0, 0, w, h);
    }

    List<Integer> box(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Position and size come from the FrameLayout margins and layout size.
        return Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height);
    }

    @Test
    public void viewMovesShowsFocusesHoldsAndHides() throws Exception {
        int v = create("IImageview");
        sent(v, "\"Created\"");
        View iv = this.<IView>obj(v).iview;
        // The view hangs directly off the activity root and stays GONE until shown.
        assertSame(a.getRootView(), iv.getParent());
        assertEquals(View.GONE, iv.getVisibility());
        call(v, "move", 300, 150, 600, 300);
        sent(v, "\"Move\",200,100,600,300"); // 1280/1920: the position is scaled, the view itself scaled down
        assertEquals(Arrays.asList(200, 100, 600, 300), box(iv));
        assertEquals(2f / 3, iv.getScaleX(), 0.001);
        call(v, "show", true);
        sent(v, "\"Focus\"");
        // show(true) also focuses the view, and topView follows the focus.
        assertTrue(iv.isShown() && iv.isFocused() && a.topView == iv);
        call(v, "focus", false);
        sent(v, "\"Blur\"");
        // Losing focus hands topView back to the page's WebView.
        assertSame(web, a.topView);
        call(v, "hold", true);
        assertSame(iv, a.HoldKeyView);
        call(v, "hide");
        assertEquals(View.GONE, iv.getVisibility());
        // Hiding also releases the key hold.
        assertNull(a.HoldKeyView);
        call(v, "setDimAmount", 0.5);
        assertEquals(0.5f, a.getWindow().getAttributes().dimAmount, 0);
    }

    @Test
    public void imageLoadsAFileAndReportsATap() throws Exception {
        int v = create("IImageview");
        File f = File.createTempFile("img", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 4x4 PNG: the smallest image the loader can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("true", call(v, "loadFile", f.getPath()));
        sent(v, "\"Load\"," + JSONObject.quote(f.getPath()));
        assertNotNull(this.<IImageview>obj(v).imageView.getDrawable());
        // A missing file returns false.
        assertEquals("false", call(v, "loadFile", f.getPath() + ".missing"));
        this.<IImageview>obj(v).imageView.performClick();
        sent(v, "\"Click\"");
        call(v, "setScaleTypeCenter");
        assertEquals(ImageView.ScaleType.CENTER, this.<IImageview>obj(v).imageView.getScaleType());
    }

    @Test
    public void childWebviewOpensExecsBridgesAndCloses() throws Exception {
        int w = create("IWebview");
        IWebview o = obj(w);
        WaeWebView child = o.iweb;
        // The child webview starts with an almost transparent black background.
        assertEquals(Color.argb(1, 0, 0, 0), child.backgroundColor);
        call(w, "open", "sub.html");
        String url = shadowOf(child).getLastLoadedUrl();
        assertTrue(url, url.matches("file:/.*/portal_27/html/sub.html"));
        // Completes the page load by hand, which produces PageFinish.
        KtvHost.pageLoaded(child, url);
        sent(w, "\"PageFinish\",0");
        call(w, "exec", "go()");
        assertTrue(shadowOf(child).getLastEvaluatedJavascript().contains("go()"));
        call(w, "sendEvent", "Pick", "7");
        sent(w, "\"Pick\",\"7\"");
        assertSame(o, shadowOf(child).getJavascriptInterface("Webview"));
        Object parent = shadowOf(child).getJavascriptInterface("parentWebview");
        Method exec = parent.getClass().getMethod("exec", String.class);
        // The method is invoked reflectively, so access is opened in case the interface's class is
        // not public.
        exec.setAccessible(true);
        exec.invoke(parent, "back()"); // the child page runs script in its parent
        idle(0);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("back()"));
        child.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
        // 4 is the Back key code.
        sent(w, "\"Back\",4");
        call(w, "hide");
        sent(w, "\"Hide\",0");
        call(w, "close", 1, "done");
        sent(w, "\"Close\",1,\"done\"");
        WaeJsObjectHelper inChild = child.jsObjectHelper;
        int img = inChild.create("UI.IImageview");
        idle(0);
        View iv = ((IView) inChild.objectPool.get(img)).iview;
        web.jsObjectHelper.destroy(w); // takes the child page and its objects with it
        idle(0);
        inChild.jsThread.join(1000);
        // Destroying the parent object must end the child's page thread, empty its pool and detach
        // its views.
        assertTrue(!inChild.jsThread.isAlive() && inChild.objectPool.isEmpty() && iv.getParent() == null);
    }

    /**
     * The first row fills five fields (title A, fifth field t); the other six rows give only a
     * title, seven rows in all.
     */
    static final String ROWS = "[[\"A\",\"\",\"0\",\"1\",\"t\"],[\"B\"],[\"C\"],[\"D\"],[\"E\"],[\"F\"],[\"G\"]]";

    GridView grid(int g) {
        // A full-width 1920x900 area in page units.
        call(g, "move", 0, 0, 1920, 900);
        call(g, "show", true);
        call(g, "update");
        // key(0) only lays the window out again, without a key.
        key(0);
        return this.<IGridBase>obj(g).igrid;
    }

    static String text(GridView grid, int pos, int id) {
        return ((TextView) grid.getChildAt(pos).findViewById(id)).getText().toString();
    }

    @Test
    public void gridShowsRowsThroughTheAdapterAndReportsSelectionAndClick() throws Exception {
        int g = create("IGridBase");
        call(g, "addData", "Z", "", "0", "0", "");
        call(g, "addDataByJson", ROWS); // replaces the list
        GridView grid = grid(g);
        assertEquals("7", call(g, "getItemCount"));
        assertEquals(7, grid.getChildCount());
        // The fifth field shows in item_ts.
        assertEquals("A t", text(grid, 0, R.id.item_title) + " " + text(grid, 0, R.id.item_ts));
        key(KEYCODE_DPAD_RIGHT);
        // Selected is sent only after a delay, so the clock is moved 500 ms on.
        idle(500); // delayMillis
        sent(g, "\"Selected\",1");
        key(KEYCODE_DPAD_CENTER);
        sent(g, "\"Click\",1");
        a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_CENTER, 0)); // held: one Click, then the long press
        a.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_CENTER, 1), FLAG_LONG_PRESS));
        // 23 is the D-pad centre key code and 1 the selected position.
        sent(g, "\"KeyLongPress\",23,1");
        a.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_UP, KEYCODE_DPAD_CENTER, 0));
        call(g, "setSpacing", 10); // these change the grid on screen
        call(g, "setHSpacing", 5);
        call(g, "setVSpacing", 20);
        call(g, "setNumColumn", 3);
        key(0);
        // Spacing and column count reach the GridView itself.
        assertEquals(Arrays.asList(5, 20, 3), Arrays.asList(grid.getHorizontalSpacing(), grid.getVerticalSpacing(), grid.getNumColumns()));
        web.jsObjectHelper.call(g, "addDataByJson", "[[\"X\"]]"); // on the page's thread: the rows change on the UI thread
        // The change has only been posted, so the adapter still holds 7 rows.
        assertEquals(7, grid.getAdapter().getCount());
        call(g, "clear");
        call(g, "update");
        assertEquals("0", call(g, "getItemCount"));
    }

    @Test
    public void movieGridsAppendRowsWithQualityAndYear() throws Exception {
        for (String cls : new String[]{"IGridMovie2h", "IGridMovie2i"}) {
            int g = create(cls);
            // The sixth and seventh fields become quality and year; the second call appends N
            // instead of replacing.
            call(g, "addDataByJson", "[[\"M\",\"\",\"0\",\"1\",\"\",\"HD\",\"2020\"]]");
            call(g, "addDataByJson", "[[\"N\"]]");
            GridView grid = grid(g);
                assertEquals("HD 2020", text(grid, 0, R.id.item_q) + " " + text(grid, 0, R.id.item_y));
            // Movie grids have no horizontal spacing.
            assertEquals(0, grid.getHorizontalSpacing());
            // Hidden before the next grid class is made.
            call(g, "hide");
        }
    }

    @Test
    public void gridReportsMovesOffItsEdgesAsKeydown() throws Exception {
        int g = create("IGridBase");
        call(g, "addDataByJson", ROWS);
        GridView grid = grid(g); // 5 columns: 0-4, 5-6
        key(KEYCODE_DPAD_LEFT);
        // Moves off the edge report the key code (21 left, 19 up) with the position kept.
        sent(g, "\"Keydown\",21,0");
        key(KEYCODE_DPAD_UP);
        sent(g, "\"Keydown\",19,0");
        call(g, "selectItem", 4);
        key(KEYCODE_DPAD_RIGHT); // last column: kept, no wrap to the next row
        assertEquals(4, grid.getSelectedItemPosition());
        key(KEYCODE_DPAD_DOWN);
        // Down from 4 has no item 9 below it, so selection lands on the last item, 6.
        assertEquals(6, grid.getSelectedItemPosition());
        key(KEYCODE_DPAD_DOWN);
        // Down from the last row reports 20 with position 6.
        sent(g, "\"Keydown\",20,6");
        key(KEYCODE_DPAD_RIGHT);
        sent(g, "\"Keydown\",22,6");
        key(KEYCODE_BACK);
        sent(g, "\"Keydown\",4,6");
    }

    @Test
    public void uiSettingsSaveResolutionSetBackActionHideTheBarAndShowCustomAlerts() {
        int u = create("UISettings");
        call(u, "set720P");
        assertEquals("720", UISettings.getSavedResolution(a));
        call(u, "set1080P");
        assertEquals("1080", UISettings.getSavedResolution(a));
        call(u, "setExitType", "EXIT_LAST");
        call(u, "setExitType", "exit");
        assertEquals(WaeSettings.BackAction.EXIT_LAST, a.backAction);
        call(u, "hideSystembar");
        // hideSystembar sets the hide-navigation flag on the decor view.
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        call(u, "setFullScreen", true);
        call(u, "set", true);
        call(u, "set", false); // clears the screen-on flag only
        // Of the two window flag bits masked here, only the 1024 bit stays set.
        assertEquals(1024, a.getWindow().getAttributes().flags & (1024 | 0x200000));
        // A result with a no-op callback, enough to pass to onJsAlert.
        JsResult result = new JsResult(r -> { });
        call(u, "setHtmlAlertDialog", "<b>hi</b>", 600, 400);
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "msg", result);
        // The custom alert shows a WebView loaded with the given HTML.
        WebView shown = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("<b>hi</b>", shadowOf(shown).getLastLoadData().data);
        call(u, "setHtmlAlertDialog1", "file:///android_asset/alert.html", 600, 400);
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "msg", result);
        // The URL form loads its page only after a delay.
        idle(1000);
        shown = ShadowAlertDialog.getLatestAlertDialog().findViewById(com.prisavo.wae.R.id.htmldialog);
        assertEquals("file:///android_asset/alert.html", shadowOf(shown).getLastLoadedUrl());
        call(u, "setHtmlAlertDialog1", "", 0, 0);
        // Empty URL and zero size remove the custom dialog.
        assertNull(WaeDialog.customAlertDialog);
    }

    @Test
    public void flipperStartsInTheActivityAndSendsForeground() throws Exception {
        int f = create("WebViewFlipperInner");
        // init waits on the UI thread, so it runs through callAside.
        assertEquals("true", callAside(f, "init", (Object) new String[]{"file:///p0.html", "file:///p1.html", "file:///p2.html"}));
        ViewFlipper flipper = (ViewFlipper) a.getWebViewAnimationContainer();
        // The flipper is placed as the first child of the content view.
        assertSame(flipper, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        List<WaeWebView> c = a.WebViewContainerList;
        int[] ids = new int[3], keys = new int[3];
        for (int i = 0; i < 3; i++) { // each container's page grabs D-pad down; pages 0 and 1 make their own flipper object
            assertEquals("file:///p" + i + ".html", shadowOf(c.get(i)).getLastLoadedUrl());
            KtvHost.pageLoaded(c.get(i), "file:///p" + i + ".html");
            if (i < 2) ids[i] = c.get(i).jsObjectHelper.create("UI.WebViewFlipperInner");
            keys[i] = c.get(i).jsObjectHelper.create("RawKey");
            c.get(i).jsObjectHelper.call(keys[i], "grab", "[20]");
        }
        idle(0);
        // Only the container on screen receives key events.
        key(KEYCODE_DPAD_DOWN); // the container on screen gets the keys
        sent(c.get(0), keys[0], "\"Keydown\",20");
        callAside(f, "show", 1, true);
        assertEquals(1, flipper.getDisplayedChild());
        sent(c.get(1), ids[1], "\"Foreground\"");
        // Only the shown container is marked foreground.
        assertTrue(c.get(1).isForeground && !c.get(0).isForeground && !c.get(2).isForeground);
        key(KEYCODE_DPAD_DOWN);
        sent(c.get(1), keys[1], "\"Keydown\",20");
        callAside(f, "show", 99, true); // past the list: nothing moves
        // The out-of-range index leaves the current index at 1.
        assertEquals("1", call(f, "getCurIndex"));
        callAside(f, "show", 2, true); // page 2 made no flipper object
        callAside(f, "show", 0, true); // two back: page 0 into container 1
        assertEquals("file:///p0.html", shadowOf(c.get(1)).getLastLoadedUrl());
        key(KEYCODE_DPAD_DOWN);
        sent(c.get(1), keys[1], "\"Keydown\",20");
        callAside(f, "show", 2, false); // reloads around page 2 in place
        // Showing page 2 without animation reloads the containers around it: p1, p2, p0.
        assertEquals(Arrays.asList("file:///p1.html", "file:///p2.html", "file:///p0.html"), Arrays.asList(shadowOf(c.get(0)).getLastLoadedUrl(), shadowOf(c.get(1)).getLastLoadedUrl(), shadowOf(c.get(2)).getLastLoadedUrl()));
        callAside(f, "showPrevious");
        assertEquals(0, flipper.getDisplayedChild());
        // add returns the new page's index, and remove returns the removed URL.
        assertEquals("3", call(f, "add", "file:///p3.html"));
        assertEquals("file:///p3.html", call(f, "remove", 3));
    }

    @Test
    @Config(qualifiers = "w2560dp-h1440dp-land-mdpi")
    public void moveScalesUpOnAWideScreenAndBatchMoveWaits() throws Exception {
        int v = create("IImageview");
        View iv = this.<IView>obj(v).iview;
        call(v, "move", 300, 150, 600, 300);
        sent(v, "\"Move\",400,200,800,400"); // 2560/1920: all four are scaled, the view is not
        assertEquals(1f, iv.getScaleX(), 0);
        call(v, "moveabs", 300, 150, 600, 300);
        sent(v, "\"MoveAbs\",300,150,600,300");
        call(v, "batchMove", 30, 60, 90, 120);
        assertEquals(300, (int) box(iv).get(0));
        idle(300);
        // The 30, 60, 90, 120 batch, scaled by 4/3, lands as 40, 80, 120, 160 only once the
        // delayed move runs.
        assertEquals(Arrays.asList(40, 80, 120, 160), box(iv));
        call(v, "show");
        call(v, "move", 10, 10, 0, 10);
        // A zero width hides the view.
        assertEquals(View.GONE, iv.getVisibility());
        call(v, "batchMove", 0, 0, 90, 120);
        web.jsObjectHelper.destroy(v); // before the batch moves
        // The delayed batch move comes due after the object is gone; stop then checks that nothing
        // threw.
        idle(300);
    }

    @Test
    public void layerHoldsViewsOnTopAndIsNotTakenFromAnEarlierActivity() throws Exception {
        Activity earlier = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout stale = new FrameLayout(earlier);
        ((ViewGroup) earlier.findViewById(android.R.id.content)).addView(stale);
        // A layer 7 from another activity sits in the static layer map beforehand.
        IView.layers.put(7, stale);
        int v = create("IImageview");
        View iv = this.<IView>obj(v).iview;
        call(v, "setLayerNum", 7);
        sent(v, "\"AddToLayer\",7");
        ViewGroup layer = (ViewGroup) iv.getParent(), root = a.getRootView();
        // A fresh layer is made under this activity's root instead of reusing the stale one.
        assertSame(root, layer.getParent());
        call(v, "show", true);
        call(v, "showLayer", true);
        assertEquals("true", call(v, "isLayerVisible"));
        // showLayer puts the layer on top, as the root's last child.
        assertSame(layer, root.getChildAt(root.getChildCount() - 1));
        assertTrue(iv.isFocused());
        call(v, "hideLayer");
        assertEquals(View.GONE, layer.getVisibility());
        // Hiding the layer leaves no top view.
        assertNull(a.topView);
    }
}
