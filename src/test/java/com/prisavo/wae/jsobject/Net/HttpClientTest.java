/*
 * Drives a Net.HttpClient page object end to end against a loopback HttpServer whose single
 * handler decodes multipart fields, logs each request into seen and answers according to the path.
 * Setup starts that server, launches the host activity, waits for its main page and creates the
 * object, whose id every call and event match then uses. aside and call run each bridge call on
 * another thread while the test thread pumps the main looper, because sync requests wait on
 * main-thread work. Asynchronous results are read back from the JavaScript the object asks the
 * WebView to evaluate, through js and event. gate holds /slow requests until released, hits
 * numbers the /n answers, and stored keeps uploaded bodies by name.
 */
package com.prisavo.wae.jsobject.Net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.*;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.view.ProgressView;
import com.prisavo.wae.*;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.sun.net.httpserver.HttpServer;
import com.talmefen.smarttv.ktv.KtvHost;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/** Net.HttpClient made and called through the running HomeActivity's iwae, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    WaeActivity a;
    WaeWebView web;
    int id;
    HttpServer srv;
    /**
     * u is the server's base URL; used is the last evaluated-JS String that js handed back, so the
     * next wait needs a newer one.
     */
    String u, used;
    /**
     * Counted down in a test or in stop, so a handler blocked on /slow always returns before the
     * server stops.
     */
    CountDownLatch gate = new CountDownLatch(1);
    /**
     * Each /n answer is "v" plus this count, so v1, v2, v3 tell a fresh fetch from a cached copy.
     */
    AtomicInteger hits = new AtomicInteger();
    List<String> seen = new CopyOnWriteArrayList<>(); // "METHOD path X-Sess action start" per request
    Map<String, StringBuilder> stored = new ConcurrentHashMap<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back into u once the
        // server starts.
        srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a handler parked on gate block without stalling the requests that
        // follow it.
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.createContext("/", ex -> {
            // ISO-8859-1 maps each byte to one char, so binary upload bodies survive byte for byte
            // and compare against the file decoded the same way.
            String p = ex.getRequestURI().getPath(), in = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> f = new HashMap<>(); // multipart fields
            if (ct != null && ct.contains("boundary="))
                for (String part : in.split("--" + ct.substring(ct.indexOf("boundary=") + 9))) {
                    int n = part.indexOf("name=\""), b = part.indexOf("\r\n\r\n");
                    // n + 6 skips name=" and b + 4 skips the blank line; length - 2 drops the CRLF
                    // before the next delimiter, e.g. ...name="start"\r\n\r\n262144\r\n gives
                    // start = 262144.
                    if (n >= 0 && b >= 0) f.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(b + 4, part.length() - 2));
                }
            seen.add(ex.getRequestMethod() + " " + p + " " + ex.getRequestHeaders().getFirst("X-Sess") + " " + f.get("action") + " " + f.get("start"));
            // && binds tighter than ||, so the answer is 404 for /missing, or for /up2/missing
            // only when action is "path"; /redir gets 302 and everything else 200.
            int code = p.equals("/missing") || p.equals("/up2/missing") && "path".equals(f.get("action")) ? 404 : p.equals("/redir") ? 302 : 200;
            byte[] out = "hello".getBytes();
            // The interrupt is swallowed, so the handler simply goes on to answer "hello".
            if (p.equals("/slow")) try { gate.await(); } catch (InterruptedException e) { }
            if (p.equals("/n")) out = ("v" + hits.incrementAndGet()).getBytes();
            if (p.equals("/redir")) ex.getResponseHeaders().add("Location", "/text");
            if (p.equals("/hdr")) ex.getResponseHeaders().add("Token", "c2VjcmV0");
            // The body is GBK bytes, readable only when the client decodes them as GBK.
            if (p.equals("/gbk")) out = "中文".getBytes("GBK");
            // 614400 zero bytes: a body large enough to make the client report Overflow.
            if (p.equals("/big")) out = new byte[600 * 1024];
            if (p.equals("/echo")) out = (ct + " " + in).getBytes();
            if (p.equals("/up")) stored.put(f.get("path"), new StringBuilder(f.get("file")));
            if (p.startsWith("/up2")) { // resumable: answers the length held, then the path
                StringBuilder s = stored.computeIfAbsent(f.get("name"), k -> new StringBuilder());
                // Truncating to start before appending makes a resent chunk overwrite, e.g. 300000
                // chars held and start 262144 cut back to 262144 before the chunk is added.
                if (f.get("start") != null) s.setLength(Integer.parseInt(f.get("start")));
                s.append(f.getOrDefault("file", ""));
                out = ("path".equals(f.get("action")) ? "/store/" + f.get("name") : "" + s.length()).getBytes();
            }
            boolean head = ex.getRequestMethod().equals("HEAD");
            // With -1, HttpServer sends no response body, which HEAD needs.
            ex.sendResponseHeaders(code, head ? -1 : out.length);
            if (!head) ex.getResponseBody().write(out);
            ex.close();
        });
        srv.start();
        u = "http://127.0.0.1:" + srv.getAddress().getPort();
        KtvHost.startPortal();
        a = (WaeActivity) KtvHost.launch();
        web = KtvHost.webView(a);
        // The object is created only once the main page has loaded, waiting at most 15000 ms for
        // it.
        KtvHost.waitForUrl(web, "main_t100.html", 15000);
        id = web.jsObjectHelper.create("Net.HttpClient");
    }

    @After
    public void stop() {
        gate.countDown();
        srv.stop(0);
        KtvHost.stopPortal();
    }

    /**
     * Runs the tasks queued on Robolectric's paused main looper; nothing posted to the UI thread
     * runs until this is called.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A page call made off the main thread, as the bridge's caller is, while the test runs the main looper. */
    FutureTask<String> aside(String method, Object... args) {
        // The arguments travel as a JSON array string, as the bridge receives them from the page.
        FutureTask<String> t = new FutureTask<>(() -> web.jsObjectHelper.call(id, method, new JSONArray(Arrays.asList(args)).toString()));
        new Thread(t).start();
        return t;
    }

    String call(String method, Object... args) throws Exception {
        FutureTask<String> t = aside(method, args);
        while (!t.isDone()) idle();
        return t.get();
    }

    /** Waits for the page to be asked anew (another String) to run JS containing {@code part}. */
    String js(String part) throws Exception {
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Strings compare by reference, so the same evaluated String object is not returned
            // twice even when its text matches.
            if (js != null && js != used && js.contains(part)) return used = js;
        }
        // Reached after 500 tries 20 ms apart, about 10 s.
        throw new AssertionError("no " + part + " in " + used);
    }

    /** Waits for this object's event {@code name}; returns its arguments as JS text. */
    String event(String name) throws Exception {
        String head = "wae.onMessage(" + id + "," + q(name) + ",", js = js(head);
        return js.substring(js.indexOf(head) + head.length(), js.indexOf(");}catch"));
    }

    static String q(String s) { return MessageManager.toJson(s); }

    /**
     * Every result event begins with the quoted full request URL, followed by args.
     */
    void ev(String name, String path, String args) throws Exception { assertEquals(q(u + path) + args, event(name)); }

    <T> T until(Callable<T> c, T want) throws Exception { // polls c until it gives want, for 10 s
        T got = null;
        // Gives back the last value even when it never matched, so the caller's assertEquals shows
        // what came instead.
        for (int i = 0; i < 500 && !want.equals(got = c.call()); i++) Thread.sleep(20);
        return got;
    }

    @Test
    public void syncGetShowsTheProgressViewUntilTheBodyComes() throws Exception {
        View progress = ProgressView.getProgressView(a, HttpClient.class);
        FutureTask<String> t = aside("getWithSync", u + "/slow", 5);
        // The progress view is checked only once the server holds the request.
        until(() -> seen.size(), 1);
        idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        gate.countDown();
        while (!t.isDone()) idle();
        assertEquals("hello", t.get());
        idle();
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals("false", call("isError"));
        assertTrue(call("get", "file:///android_asset/html/loading/index.html").contains("<html"));
        assertEquals("mine", call("getWithSync", "file://" + Files.writeString(new File(a.getFilesDir(), "f").toPath(), "mine"), 5, 5, "UTF-8"));
        // Nothing listens on port 1, so the sync get yields empty text and sets the error flag.
        assertEquals("", call("getWithSync", "http://127.0.0.1:1/", 5, "UTF-8"));
        assertEquals("true", call("isError"));
    }

    @Test
    public void backReleasesAWaitingSyncGetWithEmptyText() throws Exception {
        FutureTask<String> t = aside("get", u + "/slow");
        // Both conditions sit in one string so a single poll waits for the request to arrive and
        // for the page thread to park.
        until(() -> seen.size() + " " + web.jsObjectHelper.jsThread.getState(), "1 WAITING"); // in getWithSync's wait
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", t.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void asyncGetSendsCompleteOrError() throws Exception {
        call("start", u + "/text");
        ev("Complete", "/text", ",200,\"hello\"");
        call("getWithAsync", u + "/missing", 5, 5, "UTF-8");
        ev("Error", "/missing", ",404,\"ResponseCode Error\"");
        call("getWithAsync", "http://127.0.0.1:1/");
        // Only the start is checked, because the text after "Connection refused" comes from the
        // platform.
        assertTrue(event("Error").startsWith(q("http://127.0.0.1:1/") + ",-1,\"Connection Failed\",\"Connection refused"));
        call("getWithAsync", u + "/big", 5, "UTF-8");
        ev("Overflow", "/big", ",-1,\"\"");
    }

    @Test
    public void diskCacheServesThenRefreshes() throws Exception {
        File dir = a.getCacheDir();
        assertEquals("true", call("setCacheRootPath", dir.getPath()));
        String n = u + "/n";
        call("getWithAsync2", n);
        ev("Complete", "/n", ",200,\"v1\"");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(n.getBytes());
        // The cache file lies under hccache, in a folder named by the hex digit of the low four
        // bits of the URL's first MD5 byte, e.g. first byte 0x3A gives folder A, named by the
        // URL-safe unpadded Base64 of the whole digest.
        File entry = new File(dir, "hccache/" + "0123456789ABCDEF".charAt(md5[0] & 15) + "/" + Base64.getUrlEncoder().withoutPadding().encodeToString(md5));
        assertEquals("v1", Files.readString(entry.toPath())); // the cache file's place
        call("getWithAsync2", n, 5, 5, "UTF-8");
        // Code 0 marks an answer from the cache: v1 comes back at once while a refetch stores v2
        // behind it.
        ev("Complete", "/n", ",0,\"v1\"");
        assertEquals("v2", until(() -> call("getCacheData", n), "v2"));
        // The cached v2 is returned, and the background refresh then stores v3.
        assertEquals("v2", call("getWithSyncByCache", n));
        assertEquals("v3", until(() -> call("getCacheData", n), "v3"));
        call("clearCacheData", n);
        assertFalse(entry.exists());
        // With the entry gone, the body is fetched afresh, and the server's count has reached v4.
        assertEquals("v4", call("getWithSyncByCache", n));
        call("preloadCache", u + "/text");
        assertEquals("hello", until(() -> call("getCacheData", u + "/text"), "hello"));
        assertEquals("true", call("setCacheData", n, "mine"));
        assertEquals("mine", call("getCacheData", n));
    }

    @Test
    public void globalCacheKeepsTheBodyInTheSettingsStore() throws Exception {
        String n = u + "/n";
        assertEquals("v1", call("getWithSyncByGlobalCache", n));
        PropertyContentProviderUtil.getPropertyContentProviderUtil(a).close(); // as a destroyed WaeWebView's waeparams does
        // The store must be reopened after the close; the cached v1 is served while a refresh
        // writes v2 under the URL-encoded key.
        assertEquals("v1", call("getWithSyncByGlobalCache", n));
        PropertyContentProviderUtil store = PropertyContentProviderUtil.getPropertyContentProviderUtil(a);
        assertEquals("v2", until(() -> store.getString(URLEncoder.encode(n, "UTF-8")), "v2"));
        assertEquals("v2", call("getWithSyncByGlobalCache", n));
        // A 404 gives empty text rather than an error body.
        assertEquals("", call("getWithSyncByGlobalCache", u + "/missing"));
    }

    @Test
    public void checkHeadAndHeaders() throws Exception {
        call("check", u + "/redir", 2);
        // /redir answers 302 to /text, and CheckOK reports that resolved URL.
        ev("CheckOK", "/redir", "," + q(u + "/text"));
        call("check", u + "/missing", 0);
        ev("CheckError", "/missing", ",\"Code: 404\"");
        // sendHead returns the response headers as JSON text.
        assertTrue(call("sendHead", u + "/hdr").contains("\"Token\":\"c2VjcmV0\""));
        call("get", u + "/hdr");
        // The header readers read the headers of the last response, here the one from /hdr.
        assertEquals("c2VjcmV0", call("getHeaderString", "Token"));
        assertEquals("secret", call("getHeaderString1", "Token"));
        call("getCurrentPageUrl");
        assertEquals(q(web.getUrl()), event("GetCurrentPageUrl"));
        call("getDataAsyncByCallBack", u + "/text", "cb");
        // With the callback form the object evaluates cb with an arguments object holding the
        // body.
        js("cb({ arguments : [\"hello\"] })");
    }

    @Test
    public void downloadToWritesTheFile() throws Exception {
        String path = new File(a.getFilesDir(), "d/e/f.txt").getPath();
        call("downloadTo", u + "/text", path);
        // The missing folders d/e are created; Success carries 0 and the path, Failure the HTTP
        // code and the path.
        ev("Success", "/text", ",0," + q(path));
        assertEquals("hello", Files.readString(new File(path).toPath()));
        call("downloadTo", u + "/missing", path);
        ev("Failure", "/missing", ",404," + q(path));
    }

    @Test
    public void postAndUploads() throws Exception {
        assertEquals("text/plain a=1", call("sendPostSync", u + "/echo", "text/plain", "a=1"));
        call("sendPostAsync", u + "/echo", "b=2");
        ev("Complete", "/echo", ",200," + q("application/x-www-form-urlencoded b=2"));
        call("sendPostAsync", u + "/missing");
        ev("Error", "/missing", ",404,\"ResponseCode Error\"");
        // 600000 bytes from a fixed seed: the same data on every run, and more than two
        // 262144-byte chunks.
        byte[] data = new byte[600000];
        new Random(1).nextBytes(data);
        File f = Files.write(new File(a.getFilesDir(), "song.bin").toPath(), data).toFile();
        String all = new String(data, ISO_8859_1);
        call("uploadFile", f.getPath(), u + "/up", "music");
        // The /up handler stores the body under the path field, and Over carries the stored path.
        assertEquals(q("/music/song.bin"), event("Over"));
        assertEquals(all, stored.get("music").toString());
        call("uploadFile", f.getPath(), u + "/missing", "music");
        assertEquals("null", event("Over"));
        stored.put("song.bin", new StringBuilder(all.substring(0, 300000))); // an upload broken off
        seen.clear();
        call("uploadFile2", f.getPath(), u + "/up2");
        assertEquals(q("/store/song.bin"), event("Over"));
        assertEquals(all, stored.get("song.bin").toString());
        // 300000 held is rounded down to the 262144 chunk boundary: a status query, two chunk
        // uploads from 262144 and 524288, then the path request.
        assertEquals("[POST /up2 null status null, POST /up2 null upload 262144, POST /up2 null upload 524288, POST /up2 null path null]", seen.toString());
        call("uploadFile2", f.getPath(), u + "/up2/missing"); // held whole: only the path is asked for, and refused
        assertEquals("\"\",\"Error\"", event("Over"));
        call("uploadFile2", f.getPath() + ".no", u + "/up2");
        assertEquals("\"\",\"File Not Exist\"", event("Over"));
    }

    @Test
    public void settingsApplyToRequests() throws Exception {
        String n = "X-Sess", k = "k";
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Tries k, k0, k1 and so on until the MD5 of the header seed in the current 180000 ms
        // window starts with a zero byte.
        for (int i = 0; md5.digest(("talmefen:" + n + ":" + k + ":" + System.currentTimeMillis() / 180000).getBytes())[0] != 0; i++) k = "k" + i;
        call("setXSessionHeaderName", n); // a key whose digest starts with two zero digits now
        call("setXSessionHeaderKey", k);
        call("get", u + "/text");
        // The third field of a seen entry is the X-Sess header value.
        String v = seen.get(0).split(" ")[2]; // md5 hex of 32 digits, then the time
        long t = Long.parseLong(v.substring(32), 16);
        // The value is 32 hex MD5 digits followed by the time in hex seconds; seconds / 180 picks
        // the same 3-minute window as millis / 180000 above.
        assertEquals(String.format("%032x", new BigInteger(1, md5.digest(("talmefen:" + n + ":" + k + ":" + t / 180).getBytes()))) + Long.toHexString(t), v);
        // Clearing the header name before the next requests.
        call("setXSessionHeaderName", (Object) null);
        call("setEncoding", "GBK");
        assertEquals("中文", call("get", u + "/gbk"));
        // The cached copy of the GBK body reads back decoded with the same encoding.
        assertEquals("中文", call("getCacheData", u + "/gbk"));
        File log = new File(a.getFilesDir(), "http.log");
        WaeWebChromeClient.isOutputConsoleMessage = true;
        call("setDebugLogFile", log.getPath());
        call("setReadTimeOut", 1);
        // With the read timeout set to 1, the /slow request, blocked on gate, fails with Read
        // timed out.
        call("start", u + "/slow");
        assertTrue(event("Error").endsWith(",-1,\"Connection Failed\",\"Read timed out\""));
        WaeWebChromeClient.isOutputConsoleMessage = false;
        // The debug log file records each requested URL.
        assertTrue(Files.readString(log.toPath()).contains("HttpClient URL-->" + u + "/slow"));
    }
}
