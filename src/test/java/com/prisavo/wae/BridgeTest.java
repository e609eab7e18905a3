/*
 * Exercises the page bridge of the launched home activity the way a page would. start brings up
 * the portal and the home activity, waits for the main page, and takes the iwae interface from the
 * Robolectric WebView shadow. Tests create bridge objects by class name, call their methods with
 * JSON argument arrays, and feed keys, touches, wheel events, dialogs and lifecycle callbacks to
 * the activity. Each then reads the script the WebView was last asked to evaluate. Key events the
 * app injects are caught by the Injector shadow in a static list, and the test dispatches them
 * back itself. stop tears the portal down after every test.
 */
package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.localapp.LocalAppActivity;
import com.talmefen.smarttv.ktv.KtvHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page bridge, driven from the app's start as a page would: iwae, waeparams, page dialogs, keys, touch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.Injector.class)
public class BridgeTest {
    private Activity home;
    private WaeWebView view;
    /**
     * Bridge object registered under the name iwae; its objectPool maps the ids that create
     * returns to live objects.
     */
    private WaeJsObjectHelper iwae;

    /**
     * The order matters: the portal runs before launch, and the interface is read only after
     * waitForUrl has seen the main page URL, waiting up to 15000 ms.
     */
    @Before
    public void start() throws Exception {
        KtvHost.startPortal();
        home = KtvHost.launch();
        view = KtvHost.webView(home);
        KtvHost.waitForUrl(view, "main_t100.html", 15000);
        iwae = (WaeJsObjectHelper) shadowOf(view).getJavascriptInterface("iwae");
    }

    @After
    public void stop() {
        KtvHost.stopPortal();
    }

    /**
     * Drains the main looper first, because bridge events are queued there. The shadow keeps only
     * the last evaluated script, so a later event hides an earlier one and callers must check
     * right after the action that caused it.
     */
    private String evaluated() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * For id 5 and "\"Touch\",0,10,20" this looks for wae.onMessage(5,"Touch",0,10,20) in the last
     * script; the whole script becomes the failure message.
     */
    private void assertEvent(int id, String event) {
        String js = evaluated();
        assertTrue(js, js.contains("wae.onMessage(" + id + "," + event + ")"));
    }

    @Test
    public void pageCreatesAnObjectCallsItAndHearsTheEvent() {
        // Once touch is enabled, an ACTION_DOWN at (10, 20) is expected to reach the page as Touch
        // with action 0 and the same coordinates; call answers null for setTouchEnable.
        int id = iwae.create("UI.JTouchEvent");
        assertSame(view, iwae.objectPool.get(id).view);
        assertNull(iwae.call(id, "setTouchEnable", "[true]"));
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEvent(id, "\"Touch\",0,10,20");
    }

    @Test
    public void waeparamsKeepsValuesAcrossANewActivity() {
        // Values written through waeparams from one activity must be readable from the waeparams
        // of a fresh LocalAppActivity.
        Parameters params = (Parameters) shadowOf(view).getJavascriptInterface("waeparams");
        params.addPersistence("ktv_room", "7");
        params.addPrivateInnerFlashPersistenceWithAutoCommit("singer", "Teresa");
        // Robolectric only records startActivity, so the recorded intent is taken and built into a
        // running activity by hand; that carries the song extra for get.
        home.startActivity(new Intent(home, LocalAppActivity.class).putExtra("song", "Tian mi mi"));
        Intent next = shadowOf(home).getNextStartedActivity();
        Activity local = Robolectric.buildActivity(LocalAppActivity.class, next).setup().get();
        Parameters p = (Parameters) shadowOf(KtvHost.webView(local)).getJavascriptInterface("waeparams");
        assertEquals("7", p.getPersistence("ktv_room"));
        assertEquals("Teresa", p.getPrivateInnerFlashPersistence("singer"));
        assertEquals("Tian mi mi", p.get("song"));
    }

    @Test
    public void waeparamsPrivateEditsWaitForTheirOwnCommitNotTheSharedStores() throws Exception {
        InnerFlashSharedPeference.close(); // as in a new process: no store left open by an earlier test's app
        Parameters params = (Parameters) shadowOf(view).getJavascriptInterface("waeparams");
        // Written without a commit, so after home is destroyed and relaunched the default lost is
        // expected instead of the value.
        params.addPrivateInnerFlashPersistence("draft", "never committed");
        params.addSharedInnerFlashPersistenceWithAutoCommit("mic", "on");
        params.commitSharedInnerFlashPersistence();
        // Destroying home is the event the uncommitted private edit must not survive, while the
        // shared value committed just before must come back.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        Parameters p = (Parameters) shadowOf(KtvHost.webView(KtvHost.launch())).getJavascriptInterface("waeparams");
        assertEquals("lost", p.getPrivateInnerFlashPersistence("draft", "lost"));
        assertEquals("on", p.getSharedInnerFlashPersistence("mic"));
    }

    /**
     * Every JsPromptResult handed to a dialog, in order, so that all the answers can be read
     * together at the end.
     */
    private final List<JsPromptResult> results = new ArrayList<JsPromptResult>();

    /**
     * The confirm callback does nothing, so each result is only inspected and never forwarded.
     */
    private JsPromptResult jsResult() {
        results.add(new JsPromptResult(r -> { }));
        return results.get(results.size() - 1);
    }

    /**
     * Clicks a button on the newest dialog, then drains the main looper so the handler has
     * answered its JsPromptResult before the next dialog opens.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageDialogsShowAndAnswerThePage() {
        // The WebChromeClient is called directly with the current URL, as the WebView would be
        // when a page opens an alert, a confirm or a prompt.
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        String url = view.getUrl();
        chrome.onJsAlert(view, url, "Room 7 is ready", jsResult());
        assertEquals("Room 7 is ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(view, url, "Leave the room?", jsResult());
        click(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsConfirm(view, url, "Leave the room?", jsResult());
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsPrompt(view, url, "Singer?", "Teresa", jsResult());
        click(DialogInterface.BUTTON_POSITIVE);
        // the remote's Go key on the prompt answers once, with the text
        chrome.onJsPrompt(view, url, "Song?", "Tian mi mi", jsResult());
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder answers = new StringBuilder();
        for (JsPromptResult r : results)
            answers.append(shadowOf(r).wasCancelled() ? "cancel " : r.getResult() + ":" + r.getStringResult() + " ");
        // Expected, in order: alert confirmed, confirm cancelled by NEGATIVE, confirm accepted,
        // prompt accepted with its default text, and prompt accepted by IME_ACTION_GO with its
        // text. Alerts and confirms carry no string.
        assertEquals("true:null cancel true:null true:Teresa true:Tian mi mi ", answers.toString());
        // The Go key must also close the prompt, not only answer it.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void dpadKeysReachThePage() throws Exception {
        // addKey with 21, KEYCODE_DPAD_LEFT, subscribes the listener; the idle lets that
        // registration finish on the main looper before the key arrives.
        int id = iwae.create("EventListener");
        iwae.call(id, "addKey", "[21]");
        shadowOf(Looper.getMainLooper()).idle();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEvent(id, "\"Keydown\",21");
        // a transition turns MENU into D-pad right, which the launcher hands to the page as a 'd' keydown
        int t = iwae.create("EventTransition");
        // Maps 82, KEYCODE_MENU, to 22, KEYCODE_DPAD_RIGHT; the MENU press then makes the app
        // inject a key instead of passing MENU on.
        iwae.call(t, "add", "[82, 22]");
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Waits for two injected events, the injected key's down and up, and dispatches them to
        // the activity as the system would.
        for (InputEvent e : injected(2)) home.dispatchKeyEvent((KeyEvent) e);
        // Only the last script is checked, so the 'd' keydown must be the final evaluation after
        // both injected events.
        assertTrue(evaluated().contains("('d',68)"));
    }

    /** The system's part of key injection: Robolectric drops injected events, the test delivers them. */
    @Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false)
    public static class Injector extends ShadowInputManagerGlobal {
        /**
         * Filled by the thread that injects and read by the test thread, hence a copy-on-write
         * list. It is static because Robolectric creates the shadow, and injected clears it.
         */
        static final List<InputEvent> events = new CopyOnWriteArrayList<InputEvent>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Recording the event counts as a successful injection; nothing is dispatched here.
            return events.add(event);
        }
    }

    /**
     * Polls every 20 ms, at most 100 times (about 2 s), until n events have arrived. It then
     * returns a copy and clears the list so the next call starts empty; on timeout it returns
     * fewer than n.
     */
    private static List<InputEvent> injected(int n) throws InterruptedException {
        for (int i = 0; i < 100 && Injector.events.size() < n; i++) Thread.sleep(20);
        List<InputEvent> list = new ArrayList<InputEvent>(Injector.events);
        Injector.events.clear();
        return list;
    }

    @Test
    public void pauseResumeAndSoftInputReachThePage() {
        int id = iwae.create("WAE.ActivityListener");
        int in = iwae.create("UI.SoftInput");
        iwae.call(in, "show", "[-1]");
        shadowOf(Looper.getMainLooper()).idle();
        // show with -1 is expected to make the SoftInput object the activity's mInput, and the
        // pause below to clear it again.
        assertSame(iwae.objectPool.get(in), ((WaeActivity) home).mInput);
        // the launcher evaluates its own script after these, so they are read at once
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("wae.onMessage(" + id + ",\"Pause\")"));
        assertNull(((WaeActivity) home).mInput);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("wae.onMessage(" + id + ",\"Resume\")"));
    }

    /**
     * One mouse pointer at (40, 30) scrolling by v on AXIS_VSCROLL. The test expects -1.5 to reach
     * the page as -150, the value times 100, with the pointer's coordinates.
     */
    private static MotionEvent wheel(float v) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = 40;
        pc.y = 30;
        pc.setAxisValue(MotionEvent.AXIS_VSCROLL, v);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    @Test
    public void touchGesturesAndWheelReachThePage() throws Exception {
        int id = iwae.create("UI.JTouchEvent");
        iwae.call(id, "setWheelEnable", "[true]");
        assertTrue(home.onGenericMotionEvent(wheel(-1.5f)));
        assertEvent(id, "\"Wheel\",-150,40,30");
        // [true, false] turns gestures on without key emulation, so a fling goes to the page as an
        // event.
        iwae.call(id, "setGestureEnable", "[true, false]");
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
        assertEvent(id, "\"GestureDown\"");
        // The finger travels from x 500 to 200 over 40 ms at a fixed y. The fling's first two
        // values are expected as 300.0 and 0.0, matching that x travel and no y travel; the rest
        // is left unchecked.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 400, 300, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 200, 300, 0));
        String js = evaluated();
        assertTrue(js, js.contains("wae.onMessage(" + id + ",\"Fling\",300.0,0.0,"));
        // with key emulation the same fling is a D-pad left press
        iwae.call(id, "setGestureEnable", "[true, true]");
        home.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_DOWN, 500, 300, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_MOVE, 400, 300, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 300, 0));
        // With emulation on, the same leftward fling is expected to be injected as a key pair
        // whose first event is DPAD_LEFT.
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, ((KeyEvent) injected(2).get(0)).getKeyCode());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void confirmExitFinishesOnOkInChinese() {
        // Built under the zh-rCN locale; the message is still expected as EXIT ?, and the positive
        // button must finish the activity.
        WaeActivity local = Robolectric.buildActivity(LocalAppActivity.class).setup().get();
        local.backAction = WaeSettings.BackAction.CONFIRM;
        local.onBackPressed();
        assertEquals("EXIT ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(local.isFinishing());
    }

    @Test
    public void dispatchRules() {
        // create answers -1 both for an unknown class and for WAE.MessageManager.
        assertEquals(-1, iwae.create("Net.NoSuchClient"));
        assertEquals(-1, iwae.create("WAE.MessageManager"));
        int id = iwae.create("Probe");
        // The JSON array is expected to bind in order to an int, a double, a boolean, a string and
        // a string list, answered joined with |.
        assertEquals("3|1.5|true|Teresa|[a, b]", iwae.call(id, "echo", "[3, 1.5, true, \"Teresa\", [\"a\", \"b\"]]"));
        assertEquals("false", iwae.call(id, "echo", "[true]"));
        assertEquals(String.valueOf(id), iwae.call(id, "getObjectId", "[]"));
        // The asserts from here down expect null for a wrong argument count, an unknown method,
        // mismatched argument types or an unknown object id.
        assertNull(iwae.call(id, "echo", "[1, 2]"));
        assertNull(iwae.call(id, "noSuchMethod", "[]"));
        assertNull(iwae.call(id, "echo", "[\"x\", 1.5, true, \"s\", []]"));
        assertNull(iwae.call(999999, "echo", "[true]"));
        // persistent objects survive a page start; the others are destroyed
        int p = iwae.create("DATA.Parameters");
        int el = iwae.create("EventListener");
        iwae.call(el, "addKey", "[19]");
        shadowOf(Looper.getMainLooper()).idle();
        // pageLoaded acts as a new page start. Only the DATA.Parameters object is expected to
        // stay, and key 19, registered by the destroyed listener, must leave curKeyJsMap.
        KtvHost.pageLoaded(view, view.getUrl());
        assertTrue(iwae.objectPool.containsKey(p));
        assertFalse(iwae.objectPool.containsKey(id) || iwae.objectPool.containsKey(el));
        assertFalse(view.curKeyJsMap.containsKey(19));
        // destroy removes even a persistent object, once the main looper has run.
        iwae.destroy(p);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(iwae.objectPool.containsKey(p));
    }

    @Test
    public void waeparamsGetDataIsEmptyWithoutADataUri() {
        assertEquals("", ((Parameters) shadowOf(view).getJavascriptInterface("waeparams")).getData());
    }

    @Test
    public void pagesGetNoUniversalFileAccessAndBlockedHostsStayUnloaded() {
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        // A true answer from shouldOverrideUrlLoading means the WebView does not load that URL
        // itself.
        assertTrue(view.waeWebViewClient.shouldOverrideUrlLoading(view, "http://net.domain.name/x.html"));
    }

    @Test
    public void backClosesTheFrontViewAndShowsThePreviousOne() {
        WaeActivity local = Robolectric.buildActivity(LocalAppActivity.class).setup().get();
        // Two views are stacked on the local activity; one back press is expected to close only
        // the top one and make this second view topView again.
        WaeWebView second = local.startWebView(local.waelayout, "file:///android_asset/html/settings/index.html");
        local.startWebView(local.waelayout, "file:///android_asset/html/settings/local.html");
        local.onBackPressed();
        assertSame(second, local.topView);
    }

    @Test
    @Config(qualifiers = "w1000dp-h400dp")
    public void paddingModeKeepsTheConfiguredPaddingOnAWideScreen() {
        // The settings singleton is changed before the activity is built and restored before the
        // assertion, so a failing check cannot leave the padding mode set for later tests.
        WaeSettings s = WaeSettings.s();
        s.Use_Padding_Compatiable_TVSize_PaddingY = 20;
        s.Use_Padding_Compatiable_TVSize = WaeSettings.SIZEMODE.PADDING;
        WaeActivity local = Robolectric.buildActivity(LocalAppActivity.class).setup().get();
        s.Use_Padding_Compatiable_TVSize = WaeSettings.SIZEMODE.NONE;
        s.Use_Padding_Compatiable_TVSize_PaddingY = 0;
        assertEquals(20, local.getRootView().getPaddingTop());
    }

    @Test
    public void promptWithoutListenerClosesOnGoAndJsonPromptKeepsItsOptions() {
        // With a null listener the prompt must still close on IME_ACTION_GO.
        WaeDialog.prompt(home, "", "Song?", "Tian mi mi", null);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A JSON message sets the prompt's text, input type and IME options. numberpassword is
        // expected as a number-password input type, and imeOptions done is expected to come out as
        // IME_ACTION_GO.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(),
                "{\"msg\":\"PIN?\",\"type\":\"numberpassword\",\"imeOptions\":\"done\"}", "", jsResult());
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, input.getInputType());
        assertEquals(EditorInfo.IME_ACTION_GO, input.getImeOptions());
    }
}
