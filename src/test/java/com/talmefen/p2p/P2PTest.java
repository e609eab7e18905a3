/*
 * Robolectric tests for P2PManager and AccelClient against the local portal. The first test lets
 * the launcher set up the engine, polls until its library is loaded in the cache directory, then
 * starts it and checks that its played, prepare and VOD URLs return the same bytes as the portal.
 * The second serves a kport.txt from a JDK HttpServer to reroute a URL through a loopback port.
 * The third fixes P2PManager.serverTime to check URL signing. tearDown resets serverTime to -1 so
 * a fixed time never leaks into later tests.
 */
package com.talmefen.p2p;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.talmefen.smarttv.ktv.KtvHost;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    @After
    public void tearDown() {
        KtvHost.stopPortal();
        P2PManager.serverTime = -1;
    }

    /**
     * Reads the whole body as UTF-8; a refused connection or error status throws IOException,
     * which the stopped-engine check relies on.
     */
    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void engineSetUpByTheLauncherStartsAndAnswersItsUrls() throws Exception {
        KtvHost.startPortal();
        KtvHost.launch();
        String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/vodpeer", portal = "http://127.0.0.1:" + KtvHost.portalPort + "/";
        P2PManager p = P2PManager.get();
        // Setup happens asynchronously, so this polls up to 200 × 50 ms (10 s), re-reading
        // P2PManager.get() each round until the path is vodpeer and the library is loaded.
        for (int i = 0; i < 200 && (p == null || !dir.equals(p.getPath()) || !p.lib_loaded); i++, p = P2PManager.get()) Thread.sleep(50);
        assertTrue(p.lib_loaded);
        assertFalse(p.isDebug()); // the launcher asks for debug only in its debug mode
        // The launcher copies peerconfig.ini from the portal into the engine directory byte for
        // byte.
        assertEquals(get(portal + "wae/peerconfig.ini"), FileUtils.readFileToString(new File(dir, "peerconfig.ini"), "UTF-8"));
        p.start();
        // Waits up to 100 × 50 ms for the engine to run and report a port other than 24188.
        for (int i = 0; i < 100 && !(p.isRunning() && p.getHttpPort() != 24188); i++) Thread.sleep(50);
        String cfg = portal + "download/ZIP_CONFIG_27.xml", body = get(cfg);
        // Every engine URL serves the portal file, so each body must equal the direct download.
        assertEquals(body, get(p.getPlayedUrl(cfg)));
        assertEquals(body, get(p.getPrepareUrl(cfg, "yes", "", "", "", "t1")));
        assertEquals(body, get(p.getVodUrl(cfg)));
        p.stop();
        try {
            get(p.getPlayedUrl(cfg));
            fail("engine still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void acceleratedUrlGoesThroughALoopbackPortToTheHostsAcceleratorPort() throws Exception {
        KtvHost.startPortal();
        String direct = "http://127.0.0.1:" + KtvHost.portalPort + "/download/ZIP_CONFIG_27.xml";
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with the portal's port and a newline; getAccURL reads this from the requested
        // host and rewrites the URL to a loopback port, keeping path and query.
        web.createContext("/kport.txt", ex -> {
            byte[] b = (KtvHost.portalPort + "\n").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/download/ZIP_CONFIG_27.xml?k=1";
        String acc = AccelClient.getAccURL(url);
        // Stopped before the accelerated URL is fetched, so its content can only arrive from the
        // portal through the loopback port.
        web.stop(0);
        assertTrue(acc, acc.matches("http://127.0.0.1:\\d+/download/ZIP_CONFIG_27.xml\\?k=1") && !acc.equals(url));
        assertEquals(get(direct), get(acc));
        // The portal serves no kport.txt, so the URL comes back unchanged; an https URL is also
        // returned as is.
        assertEquals(direct, AccelClient.getAccURL(direct)); // no kport.txt there
        assertEquals("https://a.example/x", AccelClient.getAccURL("https://a.example/x"));
    }

    @Test
    public void supportedUrlIsSignedWithTheSeedPathTopicAndDay() throws Exception {
        // Day number is serverTime / 86400 = 3; it appears as ct=3 and ends the signed string.
        P2PManager.serverTime = 3 * 86400 + 5;
        // MD5 of the fixed prefix, the path /live/a.m3u8, the topic t1 and the day 3, written as
        // 32 lowercase hex digits; %032x keeps leading zeros.
        byte[] d = MessageDigest.getInstance("MD5").digest("talmefen nginx auth module/live/a.m3u8t13".getBytes());
        String sum = String.format("%032x", new BigInteger(1, d));
        // The ssum placeholder becomes a tsum parameter, {TID} becomes the topic, and ct carries
        // the day.
        assertEquals("http://cdn.example/live/a.m3u8?tsum=" + sum + "&tid=t1&ct=3",
                P2PManager.getSupportedUrl("http://cdn.example/live/a.m3u8?ssum={SSUM}&tid={TID}", "t1"));
        // In a local playlist wrapper the signature covers the inner path and replaces {TSUM}, and
        // no tid is added.
        String wrapped = "http://127.0.0.1:1/playlist/play.m3u8?url=http://cdn.example/live/a.m3u8?tsum=";
        assertEquals(wrapped + sum + "&ct=3", P2PManager.getSupportedUrl(wrapped + "{TSUM}", "t1"));
        // A URL without placeholders is returned unchanged.
        assertEquals("http://cdn.example/a.mp4", P2PManager.getSupportedUrl("http://cdn.example/a.mp4", "t1"));
    }
}
