package com.prisavo.wae.jsobject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.sun.net.httpserver.HttpServer;
import com.talmefen.smarttv.ktv.KtvHost;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/** Activator as a page uses it: created and called through iwae of the running HomeActivity. No licence here passes. */
@RunWith(RobolectricTestRunner.class)
public class ActivatorTest {
    Activity activity;
    WaeWebView view;
    WaeJsObjectHelper iwae;
    File extTva;

    @Before
    public void start() throws Exception {
        KtvHost.startPortal();
        activity = KtvHost.launch();
        view = KtvHost.webView(activity);
        iwae = view.jsObjectHelper;
        extTva = new File(Environment.getExternalStorageDirectory(), "tva");
    }

    @After
    public void stop() {
        KtvHost.stopPortal();
    }

    Map<String, ?> prefs() {
        return activity.getSharedPreferences("JS_CONFIG", 4).getAll();
    }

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
        FileUtils.write(new File(extTva, "tva_host.txt"), " http://Lic.test:8080/KTV \n", "UTF-8");
        FileUtils.write(new File(extTva, "tva_devlist.txt"), "AABBCCDDEE01\n aa bb cc dd ee 02 \nab\n", "UTF-8");
        int id = iwae.create("Activator");
        String[] lines = FileUtils.readFileToString(new File(extTva, "tva_lic.lst"), "UTF-8").split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("aabbccddee01:[0-9a-f]{40}:http://Lic.test:8080/KTV"));
        assertTrue(lines[1], lines[1].startsWith("aabbccddee02:"));
        // the readers hash the host as written, so the checksum must follow its case
        FileUtils.write(new File(extTva, "tva_host.txt"), "http://lic.test:8080/ktv", "UTF-8");
        assertEquals("true", iwae.call(id, "crypt_license_file", "[]"));
        String lower = FileUtils.readLines(new File(extTva, "tva_lic.lst"), "UTF-8").get(0);
        assertNotEquals(lines[0].split(":")[1], lower.split(":")[1]);
        FileUtils.deleteDirectory(extTva);
        assertEquals("false", iwae.call(id, "crypt_license_file", "[]"));
    }

    @Test
    public void licenceFilesThatDoNotVerifyAreFoundButRefused() throws Exception {
        int id = iwae.create("Activator");
        Map<String, ?> before = prefs();
        assertEquals("false", iwae.call(id, "has_default_setting", "[]"));
        File lic = new File(activity.getFilesDir(), "tva/tva_lic.lic");
        FileUtils.write(lic, "", "UTF-8");
        assertEquals("true", iwae.call(id, "has_default_setting", "[]"));
        assertEquals("false", iwae.call(id, "use_default_setting", "[]"));
        String device = new DeviceIDUtil(activity).getDeviceID().toLowerCase().substring(1);
        FileUtils.write(lic, "ab\n" + device + ":http\n" + device + " " + "0".repeat(40) + " http://x.test:80\n", "UTF-8");
        assertEquals("false", iwae.call(id, "use_default_setting", "[]"));
        // USB mount points come from the host's /proc/mounts and the last licence is /sdcard/tva: not reachable here
        assertEquals("false", iwae.call(id, "has_usb", "[]"));
        assertEquals("false", iwae.call(id, "use_usb", "[]"));
        assertEquals("false", iwae.call(id, "has_last_lic", "[]"));
        assertEquals("false", iwae.call(id, "use_last_lic", "[]"));
        assertEquals(before, prefs());
    }

    @Test
    public void setServerUrlSavesTheServerTheAppThenUses() {
        int id = iwae.create("Activator");
        assertEquals("true", iwae.call(id, "set_serverurl_2", "[\"http://b.test\", \"abc\"]"));
        assertEquals("abc", prefs().get("auth_chksum"));
        assertEquals("true", iwae.call(id, "set_serverurl_onetime", "[\"http://c.test\"]"));
        assertEquals("onetime", prefs().get("auth_chksum"));
        assertEquals("true", iwae.call(id, "set_serverurl", "[\"http://a.test\"]"));
        assertEquals("", prefs().get("auth_chksum"));
        assertEquals("http://a.test/", WaeActivity.getServerAddr(activity));
    }

    @Test
    public void onlineChecksAnswerFailWhenRefusedAndErrorWhenUnreachable() throws Exception {
        // the licence-server stand-in: refuses every request
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 8);
            ex.getResponseBody().write("refused\n".getBytes());
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, ?> before = prefs();
        int a = iwae.create("Activator"), b = iwae.create("Activator");
        try {
            iwae.call(a, "checkLicense_by_url", "[\"" + url + "\"]");
            event(a, "Fail", "Invalid license file");
            iwae.call(b, "checkLicense_by_url_old", "[\"" + url + "/lic\"]");
            event(b, "Fail", "No license for device");
        } finally {
            server.stop(0);
        }
        iwae.call(a, "checkLicense_by_url", "[\"" + url + "\"]");
        event(a, "Error", "Server connect failed");
        iwae.call(b, "checkLicense_by_url_old", "[\"" + url + "/lic\"]");
        event(b, "Error", "Server connect failed");
        assertEquals(before, prefs());
    }
}
