/*
 * Drives the Activator bridge object as a page would, through the running home activity's
 * jsObjectHelper with JSON-array arguments. It checks licence-list creation, licence files that
 * fail to verify, the server URL setters and the online licence checks. start launches the portal
 * and points tva at the external-storage folder that creation reads. prefs takes a snapshot of the
 * JS_CONFIG preferences so tests can assert that failed attempts leave them unchanged. Online
 * results arrive later as events, so event polls the last evaluated script while draining the main
 * looper.
 */
package com.prisavo.wae.jsobject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.*;
import com.sun.net.httpserver.HttpServer;
import com.talmefen.smarttv.ktv.KtvHost;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.*;
import java.util.*;

/** Activator as a page uses it, through iwae of the running HomeActivity. No licence here passes. */
@RunWith(RobolectricTestRunner.class)
public class ActivatorTest {
    Activity activity;
    WaeWebView view;
    File tva;

    @Before
    public void start() throws Exception {
        KtvHost.startPortal();
        activity = KtvHost.launch();
        view = KtvHost.webView(activity);
        // Folder where creation reads tva_host.txt and tva_devlist.txt and writes tva_lic.lst.
        tva = new File(Environment.getExternalStorageDirectory(), "tva");
    }

    @After
    public void stop() { KtvHost.stopPortal(); }

    int create() { return view.jsObjectHelper.create("Activator"); }

    String call(int id, String method, Object... args) {
        // Varargs become a JSON array string; call(id, "has_usb") sends [].
        return view.jsObjectHelper.call(id, method, new JSONArray(Arrays.asList(args)).toString());
    }

    Map<String, ?> prefs() { return activity.getSharedPreferences("JS_CONFIG", 4).getAll(); }

    /**
     * Only the prefix up to the start of the argument text is matched, so longer messages also
     * match. It polls every 25 ms, up to 400 times (about 10 s), draining the main looper between
     * checks; String.valueOf keeps a null last script from failing the check.
     */
    void event(int id, String name, String arg) throws InterruptedException {
        String want = "wae.onMessage(" + id + ",\"" + name + "\",\"" + arg;
        for (int i = 0; i < 400 && !String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains(want); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(view).getLastEvaluatedJavascript(), shadowOf(view).getLastEvaluatedJavascript().contains(want));
    }

    @Test
    public void creationWritesTheLicenceListFromHostAndDeviceList() throws Exception {
        // The host and device lines carry spaces, upper case and a too-short entry. The list is
        // expected to hold one lower-cased, space-free entry per valid device, each with 40 hex
        // digits and the trimmed host, lines split by CRLF.
        FileUtils.write(new File(tva, "tva_host.txt"), " http://Lic.test:8080/KTV \n", "UTF-8");
        FileUtils.write(new File(tva, "tva_devlist.txt"), "AABBCCDDEE01\n aa bb cc dd ee 02 \nab\n", "UTF-8");
        int id = create();
        String[] lines = FileUtils.readFileToString(new File(tva, "tva_lic.lst"), "UTF-8").split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("aabbccddee01:[0-9a-f]{40}:http://Lic.test:8080/KTV"));
        assertTrue(lines[1], lines[1].startsWith("aabbccddee02:"));
        // With the folder gone, crypt_license_file answers false.
        FileUtils.deleteDirectory(tva);
        assertEquals("false", call(id, "crypt_license_file"));
    }

    @Test
    public void licenceFilesThatDoNotVerifyAreFoundButRefused() throws Exception {
        int id = create();
        Map<String, ?> before = prefs();
        assertEquals("false", call(id, "has_default_setting"));
        File lic = new File(activity.getFilesDir(), "tva/tva_lic.lic");
        // An empty licence file counts as present for has_default_setting but is refused by
        // use_default_setting.
        FileUtils.write(lic, "", "UTF-8");
        assertEquals("true", call(id, "has_default_setting"));
        assertEquals("false", call(id, "use_default_setting"));
        // substring(1) drops the first character of the lower-cased device id. The lines written
        // after it are malformed variants built on that id, and all are expected to be refused.
        String device = new DeviceIDUtil(activity).getDeviceID().toLowerCase().substring(1);
        FileUtils.write(lic, "ab\n" + device + ":http\n" + device + " " + "0".repeat(40) + " http://x.test:80\n", "UTF-8");
        assertEquals("false", call(id, "use_default_setting"));
        // USB mount points come from the host's /proc/mounts, the last licence is /sdcard/tva: not reachable here
        for (String m : new String[]{"has_usb", "use_usb", "has_last_lic", "use_last_lic"})
            assertEquals(m, "false", call(id, m));
        // No refused licence may change JS_CONFIG.
        assertEquals(before, prefs());
    }

    @Test
    public void setServerUrlSavesTheServerTheAppThenUses() {
        int id = create();
        // Each setter stores a different auth_chksum: the given one, then onetime, then the empty
        // string. After set_serverurl, getServerAddr answers the URL with a trailing slash.
        assertEquals("true", call(id, "set_serverurl_2", "http://b.test", "abc"));
        assertEquals("abc", prefs().get("auth_chksum"));
        assertEquals("true", call(id, "set_serverurl_onetime", "http://c.test"));
        assertEquals("onetime", prefs().get("auth_chksum"));
        assertEquals("true", call(id, "set_serverurl", "http://a.test"));
        assertEquals("", prefs().get("auth_chksum"));
        assertEquals("http://a.test/", WaeActivity.getServerAddr(activity));
    }

    @Test
    public void onlineChecksAnswerFailWhenRefusedAndErrorWhenUnreachable() throws Exception {
        // Bound to loopback on port 0, so the system picks a free port; its number is read back
        // for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> { // the licence-server stand-in: refuses every request
            ex.sendResponseHeaders(200, 8);
            ex.getResponseBody().write("refused\n".getBytes());
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, ?> before = prefs();
        int a = create(), b = create();
        try {
            call(a, "checkLicense_by_url", url);
            event(a, "Fail", "Invalid license file");
            // The old check is pointed at url plus /lic and expects a different failure text from
            // the same refusing server.
            call(b, "checkLicense_by_url_old", url + "/lic");
            event(b, "Fail", "No license for device");
        } finally {
            server.stop(0);
        }
        // The server is stopped by now, so the port refuses connections and both checks must
        // report Error instead of Fail.
        call(a, "checkLicense_by_url", url);
        event(a, "Error", "Server connect failed");
        call(b, "checkLicense_by_url_old", url + "/lic");
        event(b, "Error", "Server connect failed");
        assertEquals(before, prefs());
    }
}
