/*
 * Exposes HTTP GET, HEAD, POST, download and multipart upload to page script as a JS object, and
 * reports asynchronous outcomes as named messages through MessageManager. Most fetches go through
 * getWithSyncInner, which also reads asset and file URLs and records response headers in
 * headFields for getHeaderString. A file cache under sCacheRoot, keyed by an MD5 of the URL, backs
 * the cache-first calls, and CacheUpdater refreshes cached URLs in the background. Static fields
 * hold the X-Session header settings, the per-host key pins and the hostname-skip flag, and every
 * instance shares them. init() must run first, because it sets the JS thread and the cache root.
 */
package com.prisavo.wae.jsobject.Net;

import android.app.ProgressDialog;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.prisavo.tools.DataCacher;
import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.tools.net.DownloadeUtil;
import com.prisavo.view.ProgressView;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsObject使用HttpUrlConnection实现的Get.
 *
 */
public final class HttpClient extends WaeAbstractJsObject {

    private static final String TAG = "wae";
    /**
     * Static, so every instance shares one debug log stream. log() appends to it only while
     * console output is enabled.
     */
    static FileOutputStream debugLogFile;
    private Thread mJsThread = null; //保存调用栈的线程
    /**
     * Response headers of the most recent request made by this object, reset to null before each
     * request. check() writes it from its own thread, so a request running at the same time can
     * replace what getHeaderString reads.
     */
    Map<String, List<String>> headFields = null;

    private int mConnectionTimeOut = 30; // 连接超时。单位：秒。
    private int mReadTimeOut = 60; // 读取超时。单位：秒。
    private String mEncoding = "UTF-8"; // 字符集。
    private boolean returnCacheData = false;

    /**
     * The getWithSync worker sets this when the fetch throws, and each getWithSync call clears it
     * at the start. isError reads it.
     */
    Exception lastException = null;
    CacheUpdater cacheUpdater = null;

    private View progressView = null;

    @Override
    protected void init() {
        // The JS thread's object doubles as the monitor that getWithSync waits on, so it must be
        // set before any synchronous call.
        mJsThread = view.jsObjectHelper.jsThread;
        cacheUpdater = new CacheUpdater(this);

        // sCacheRoot is static, so only the first instance in the process picks the root. Later
        // instances keep that root even if their setting differs.
        if (sCacheRoot == null) {
            setCacheRootPath(WaeSettings.s().getTVAHOME(view.activity));
        }
    }

    public static void setXSessionHeaderName(String xSessionName) {
        HttpClient.xSessionName = xSessionName;
    }

    public static void setXSessionHeaderKey(String xSessionKeyValue) {
        HttpClient.xSessionKeyValue = xSessionKeyValue;
    }

    /**
     * Builds the X-Session value from an MD5 of a fixed prefix, the header name, the key and a
     * three-minute window number. The hash is written as 32 hex digits, followed by the current
     * Unix time in seconds in hex. For time = 1000000 s, the window is 1000000 / 60 / 3 = 5555 and
     * the suffix is "f4240", so requests in the same 180-second window share the first 32 digits.
     * Returns "" when MD5 is unavailable.
     */
    public static String getCurrentXSessionValue() {
        long time = System.currentTimeMillis() / 1000;
        long ttl = time / 60 / 3;
        String RAW = "talmefen:" + xSessionName + ":" + xSessionKeyValue + ":" + ttl;
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("md5").digest(RAW.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        // BigInteger(1, …) treats the digest as positive and drops leading zero nibbles, so the
        // loop pads the string back to exactly 32 characters.
        String HashStr = new BigInteger(1, digest).toString(16);
        while (HashStr.length() < 32) {
            HashStr = "0" + HashStr;
        }

        HashStr += Long.toHexString(time);
        return HashStr;
    }

    /**
     * When this is null, no request adds an X-Session header. Every request path checks it before
     * calling getCurrentXSessionValue.
     */
    public static String xSessionName;
    public static String xSessionKeyValue = "";
    /**
     * Maps a host or a parent domain to the Base64 SHA-256 hash of a certificate public key.
     * findPin looks it up and TrustAnyHostnameVerifier compares against it.
     */
    public static HashMap<String, String> sslPin = new HashMap<String, String>();
    /**
     * When true, applyTlsSettings configures every HTTPS connection. TrustAnyHostnameVerifier then
     * returns true whenever no pin exists for the host or no pin matches.
     */
    public static boolean skip_all_hostname_veryfy = false;

    ///////////////////////////////////////////////////////////////////////
    // 本地缓存处理部分
    /////////////////////////////////////////////////////////////////////////

    static char[] HexDigits =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Once set, this ends with "/hccache/", and getCachePath appends "X/name" directly to it.
     */
    static String sCacheRoot;

    /**
     * Creates path/hccache/ plus sixteen subdirectories 0–F, one for each value of the low four
     * bits of a URL hash. The root is adopted only if it is a writable directory. mkdir does not
     * create missing parents, so path itself must already exist. On false, the previous root stays
     * in effect.
     */
    public boolean setCacheRootPath(String path) {
        String root_path = path + "/hccache/";
        File th_root_file = new File(root_path);
        if (!th_root_file.exists()) {
            th_root_file.mkdir();
        }

        for (int i = 0; i < HexDigits.length; i++) {
            File root = new File(root_path + "/" + HexDigits[i]);
            if (!root.exists()) {
                root.mkdir();
            }
        }

        if (th_root_file.isDirectory() && th_root_file.canWrite()) {
            sCacheRoot = root_path;
            return true;
        }
        return false;
    }

    /**
     * Closes any earlier stream, then opens filename in append mode so earlier log lines are kept.
     * If the file cannot be opened, the field stays null and log() writes to logcat only.
     */
    public void setDebugLogFile(String filename) {
        if (debugLogFile != null) {
            try {
                debugLogFile.close();
            } catch (IOException ex) {
            }
            debugLogFile = null;
        }

        try {
            debugLogFile = new FileOutputStream(filename, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless console message output is enabled. Each line goes to logcat and, if a
     * debug file is open, is also written there and flushed at once.
     */
    private static void log(String line) {
        if (!WaeWebChromeClient.isOutputConsoleMessage) {
            return;
        }
        Log.d(TAG, line);
        if (debugLogFile != null) {
            StringBuffer sbToLog = new StringBuffer().append(line).append("\n");
            String msg = sbToLog.toString();
            try {
                debugLogFile.write(msg.getBytes());
                debugLogFile.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置连接超时。单位：秒。
     */
    public void setConnectionTimeOut(int connectionTimeOut) {
        mConnectionTimeOut = connectionTimeOut;
    }

    /**
     * 设置读取超时。单位：秒。
     */
    public void setReadTimeOut(int readTimeOut) {
        mReadTimeOut = readTimeOut;
    }

    /**
     * 设置字符集。
     *
     * @param encoding
     */
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public void setReturnCacheData(boolean returnCacheData) {
        this.returnCacheData = returnCacheData;
    }

    /**
     * Limit, counted in characters of the decoded response. Above it, sendMessage replaces the
     * body with an "Overflow" message. 512 * 1024 = 524288.
     */
    public static int MAX_CONTENT_SIZE = 512 * 1024; // 512kB

    /**
     * 异步执行http Get请求，带返回结果。
     */
    public int start(final String url) {

        WaeApplication.execute(new Runnable() {
            public void run() {

                try {
                    log("getWithAsync: start ... " + url);
                    String res = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
                    log("getWithAsync: start and get result : " + res);
                    sendMessage(view, objectId, "Complete", url, HttpURLConnection.HTTP_OK, res);
                } catch (UnknownHostException ex) {
                    sendMessage(view, objectId, "Error", url, -1,
                            "Connection Failed", ex.getLocalizedMessage());
                } catch (IOException ex) {
                    sendMessage(view, objectId, "Error", url, -1,
                            "Connection Failed", ex.getLocalizedMessage());
                } catch (HttpClientException ex) {
                    sendMessage(view, objectId, "Error", url, ex.responseCode,
                            "ResponseCode Error");
                } catch (KeyManagementException ex) {
                    sendMessage(view, objectId, "Error", url, -10,
                            "KeyManagementException Error");
                } catch (NoSuchAlgorithmException ex) {
                    sendMessage(view, objectId, "Error", url, -10,
                            "NoSuchAlgorithmException Error");
                } catch (Exception ex) {
                    sendMessage(view, objectId, "Error", url, -10, "Exception Error");
                }
            }
        });

        return 0;
    }

    /**
     * Works like start, but also writes the body to the file cache before sending "Complete".
     * Every failure is reported with code -1 plus the exception's name and localized message. A
     * failed cache write does not stop the "Complete" message.
     */
    public int startAndSaveCache(final String url) {
        WaeApplication.execute(new Runnable() {
            public void run() {

                try {
                    String res = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
                    setCacheData(url, res);
                    sendMessage(view, objectId, "Complete", url, HttpURLConnection.HTTP_OK, res);
                } catch (UnknownHostException ex) {
                    sendMessage(view, objectId, "Error", url, -1,
                            "Connection Failed", ex.getLocalizedMessage());
                } catch (IOException ex) {
                    sendMessage(view, objectId, "Error", url, -1,
                            "Connection Failed", ex.getLocalizedMessage());
                } catch (HttpClientException ex) {
                    sendMessage(view, objectId, "Error", url, ex.responseCode,
                            "ResponseCode Error");
                } catch (KeyManagementException ex) {
                    sendMessage(view, objectId, "Error", url, -1,
                            "KeyManagementException", ex.getLocalizedMessage());
                } catch (NoSuchAlgorithmException ex) {
                    sendMessage(view, objectId, "Error", url, -1,
                            "NoSuchAlgorithmException", ex.getLocalizedMessage());
                } catch (Exception ex) {
                    sendMessage(view, objectId, "Error", url, -1,
                            "Exception", ex.getLocalizedMessage());
                }
            }
        });

        return 0;
    }

    /**
     * Uses the instance connection timeout. The read timeout and encoding also come from the
     * instance, through the deprecated overloads.
     */
    public String getWithSync(String url) {
        return getWithSync(url, mConnectionTimeOut);
    }

    /**
     * Result holder shared by the caller and the worker. isCompleted is read and written only
     * under the mJsThread monitor.
     */
    static class ResultType {
        public String result = null;
        public boolean isCompleted = false;
    }


    /**
     * Blocks the calling thread until the fetch finishes on the executor, with the progress view
     * shown meanwhile. Returns the body, or "" on any failure; isError() tells the two apart. A
     * successful body is also stored in the file cache. Timeouts are in seconds.
     */
    public String getWithSync(final String url, final int connectionTimeOut,
                              final int readTimeOut, final String encoding) {
        final ResultType rt = new ResultType();

        show();
        lastException = null;

        Runnable ra = new Runnable() {

            @Override
            public void run() {
                mJsThread.getState();

                // Every exception is stored in lastException instead of being thrown, because the
                // caller is waiting on a different thread.
                try {
                    rt.result = getWithSyncInner(url, connectionTimeOut, readTimeOut, encoding);
                    setCacheData(url, rt.result);
                } catch (IOException e) {
                    e.printStackTrace();
                    log("HttpClient: " + e.getLocalizedMessage());
                    lastException = e;
                } catch (HttpClientException e) {
                    e.printStackTrace();
                    log("HttpClient: " + e.getLocalizedMessage());
                    lastException = e;
                } catch (Exception e) {
                    e.printStackTrace();
                    log("HttpClient: " + e.getLocalizedMessage());
                    lastException = e;
                }

                // The worker sets isCompleted under the same lock the caller checks it under. So
                // if the worker finishes before the caller reaches wait(), the caller sees the
                // flag and skips waiting instead of missing the notify.
                synchronized (mJsThread) {
                    rt.isCompleted = true;
                    mJsThread.notify();
                }
            }
        };

        WaeApplication.execute(ra);


        // Waits on the JS thread object, the same monitor the worker notifies. An interrupt ends
        // the wait early; the method then returns rt.result if it is already set, otherwise "".
        synchronized (mJsThread) {
            // 本线程处于等待状态
            try {
                if (!rt.isCompleted)
                    mJsThread.wait();
            } catch (InterruptedException e) {
                // 同步等待被中止
                e.printStackTrace();
            }
        }

        // hide() is reached on every path out of the wait, including interrupts and failures.
        hide();

        return (rt.result != null) ? rt.result : "";
    }

    /**
     * True only if the last getWithSync call failed. Asynchronous calls never change
     * lastException.
     */
    public boolean isError() {
        return lastException != null;
    }

    @Deprecated
    public String getWithSync(final String url, final int connectionTimeOut) {
        return getWithSync(url, connectionTimeOut, mEncoding);
    }

    @Deprecated
    public String getWithSync(final String url, final int connectionTimeOut, final String encoding) {
        return getWithSync(url, connectionTimeOut, mReadTimeOut, encoding);
    }

    public void getWithAsync(String url) {
        getWithAsync(url, mConnectionTimeOut);
    }

    /**
     * 异步执行http Get请求。
     *
     * @param url
     * @param encoding
     * @param connectionTimeOut
     */
    public void getWithAsync(final String url, final int connectionTimeOut,
                             final int readTimeOut, final String encoding) {

        // These setters change instance state. The given timeouts and encoding stay in effect for
        // every later call that uses the defaults.
        setConnectionTimeOut(connectionTimeOut);
        setReadTimeOut(readTimeOut);
        setEncoding(encoding);

        log("getWithAsync: start ... " + url);
        start(url);
    }

    public void getWithAsync2(String url) {
        getWithAsync2(url, mReadTimeOut, mReadTimeOut, mEncoding);
    }

    /**
     * Cache-first fetch. On a hit, the cached body is sent as "Complete" with code 0, which
     * distinguishes it from a network reply's 200, and the URL is queued for a background refresh.
     * On a miss, it fetches with startAndSaveCache. The timeout and encoding arguments only matter
     * on a miss, where they also become the instance defaults.
     */
    public void getWithAsync2(final String url, final int connectionTimeOut,
                              final int readTimeOut, final String encoding) {

        String cache = getCacheData(url);
        if (cache != null) {
            cacheUpdater.update(url);
            sendMessage(view, objectId, "Complete", url, 0, cache);
            return;
        }

        setConnectionTimeOut(connectionTimeOut);
        setReadTimeOut(readTimeOut);
        setEncoding(encoding);

        startAndSaveCache(url);
    }


    @Deprecated
    public void getWithAsync(final String url, final int connectionTimeOut) {
        getWithAsync(url, connectionTimeOut, mEncoding);
    }

    @Deprecated
    public void getWithAsync(final String url, final int connectionTimeOut, final String encoding) {
        getWithAsync(url, connectionTimeOut, mReadTimeOut, encoding);
    }

    /**
     * Maps a URL to sCacheRoot + one hex digit + "/" + the URL-safe Base64 of its MD5. Example: a
     * digest starting with byte 0x3A has low nibble 0xA, so the file lands in "A/". The 16 digest
     * bytes encode to 22 characters without padding, and the URL-safe alphabet uses '-' and '_',
     * so no '/' appears in the name.
     */
    private String getCachePath(String url) {
        // 缓存文件名：MD5首字节的低4位作为子目录，再加上URL安全的Base64编码
        String fname = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(url.getBytes());
            // The int cast sign-extends negative bytes, but the 0x0f mask keeps only the low
            // nibble, so the index is always 0–15.
            fname = HexDigits[(int) digest[0] & 0x0f] + "/";
            fname += Base64.encodeToString(digest, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);

        } catch (NoSuchAlgorithmException ex) {
            fname = null;
        }

        // Without MD5, the URL itself becomes the name, with runs of the listed separator
        // characters removed. It lies directly under the root, not in a hex subdirectory.
        if (fname == null) fname = url.replaceAll("[\\&=+%/:?#]+", ""); // Fallback when MD5 is unavailable

        return sCacheRoot + fname;
    }

    /**
     * Returns null for a missing or unreadable file or a read error, so callers treat null as a
     * miss. The text is decoded with the current mEncoding; if that differs from the encoding used
     * when the entry was written, the text comes back changed.
     */
    public String getCacheData(String url) {
        File of = new File(getCachePath(url));
        if (!of.canRead()) return null;

        try {
            return FileUtils.readFileToString(of, mEncoding);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deleting a missing file just returns false, and that result is ignored.
     */
    public void clearCacheData(String url) {
        new File(getCachePath(url)).delete();
    }


    /**
     * Overwrites any previous entry for the URL. Returns false and logs on an I/O error.
     */
    public boolean setCacheData(String url, String data) {

        File of = new File(getCachePath(url));

        log("setCacheData : " + of.getAbsolutePath() + " : " + of.canWrite());

        try {
            FileUtils.writeStringToFile(of, data, mEncoding);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            log("setCacheData failed : " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Synchronous cache-first read. A hit returns at once and queues a refresh. A miss goes
     * through getWithSync, which shows the progress view and also stores the result in the cache.
     * A failed network fetch returns "" and is not cached.
     */
    public String getWithSyncByCache(String url) {
        String cache = getCacheData(url);
        if (cache != null) {
            log("getWithSyncByCache Hit in Cache [" + cache.length() + "] for " + url);
            cacheUpdater.update(url);
            return cache;
        }

        log("getWithSyncByCache Miss in Cache for " + url);
        String res = getWithSync(url);
        log("getWithSyncByCache Get in Net [" + res.length() + "] for " + url);
        return res;
    }

    /**
     * Queues a background fetch that fills or refreshes the cache entry without returning anything
     * to the page.
     */
    public void preloadCache(String url) {
        cacheUpdater.update(url);
    }

    /**
     * Background refresher. URLs queued by update() are fetched one at a time with the owning
     * client's current settings and written to its cache. A URL already waiting is not queued
     * twice, and no second drain loop is scheduled while preloadIsRunning is set.
     */
    public static class CacheUpdater implements Runnable {

        ArrayList<String> updateUrlList = new ArrayList<String>();
        public boolean preloadIsRunning = false;
        public HttpClient hc;

        public CacheUpdater(HttpClient httpClient) {
            this.hc = httpClient;
        }

        @Override
        public void run() {
            // The loop ends as soon as the queue is empty and clears the flag, so the next
            // update() schedules a new run.
            preloadIsRunning = true;
            while (true) {
                String url = null;
                synchronized (updateUrlList) {
                    if (updateUrlList.size() > 0) {
                        url = updateUrlList.remove(0);
                    }
                }
                if (url == null) {
                    preloadIsRunning = false;
                    break;
                }

                try {

                    log("getWithSyncByCache start update with list size [" + updateUrlList.size() + "] for " + url);
                    String res = hc.getWithSyncInner(url, hc.mConnectionTimeOut, hc.mReadTimeOut, hc.mEncoding);
                    hc.setCacheData(url, res);

                    log("getWithSyncByCache get update result [" + res.length() + "] for " + url);

                } catch (Exception e) {
                    // A failed fetch is dropped silently, and its old cache entry is left as it
                    // was.
                    continue;
                }
            }
        }

        /**
         * The URL is added under the list lock. Scheduling happens outside the lock and is skipped
         * when a drain is already running, because that loop will pick up the new URL.
         */
        public void update(String url) {
            synchronized (updateUrlList) {
                if (updateUrlList.contains(url)) return;

                updateUrlList.add(url);
                log("getWithSyncByCache add update with list size [" + updateUrlList.size() + "] for " + url);
            }

            if (preloadIsRunning) return;

            hc.view.activity.application.execute(this);
        }
    }


    /**
     * Cache-first lookup in a shared property store, keyed by the UTF-8 URL-encoding of the URL.
     * On a hit, the stored text is returned at once and a background fetch replaces it. On a miss,
     * the fetch runs on the calling thread with the progress view shown. In both cases only
     * non-blank bodies are stored, and "" is returned when nothing is available.
     */
    public String getWithSyncByGlobalCache(final String url) {
        final PropertyContentProviderUtil propertyContentProviderUtil = PropertyContentProviderUtil.getPropertyContentProviderUtil(view.activity);
        String encodeKey;
        try {
            encodeKey = URLEncoder.encode(url, "UTF-8");
            String content = null;
            content = propertyContentProviderUtil.getString(encodeKey);
            if (content != null) {
                Log.d(TAG, "getWithSync with global cache data");
                // This refresh is fire-and-forget: errors are ignored, and a blank reply leaves
                // the stored value untouched.
                WaeApplication.execute(new Runnable() {

                    @Override
                    public void run() {

                        String res = null;
                        try {
                            res = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
                        } catch (Exception e) {
                        }
                        if (res != null && res.trim().length() != 0) {
                            propertyContentProviderUtil.putString(encodeKey, res);
                        }
                    }
                });
            } else {
                // Unlike getWithSync, this miss path fetches on the calling thread itself instead
                // of handing the work to the executor.
                show();
                String res = null;
                try {
                    res = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
                } catch (Exception e) {
                }
                if (res != null && res.trim().length() != 0) {
                    propertyContentProviderUtil.putString(encodeKey, res);
                }
                hide();
                content = res;
            }
            return content != null ? content : "";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sends a message with no status code and, unlike sendMessage, skips the size limit.
     */
    private void simpleSendMessage(String msg, String url, String extra) {
        MessageManager.sendMessage(view, objectId, msg, url, extra);
    }

    public void check(final String url, int timeout) {
        if (timeout <= 0) timeout = 3;
        final int ms = timeout * 1000;

        Runnable ra = new Runnable() {

            public void run() {
                try {
                    String curUrl = url;
                    boolean need302 = false;

                    do {
                        URL u = new URL(curUrl);
                        need302 = false;
                        headFields = null;
                        HttpURLConnection con = (HttpURLConnection) u.openConnection();


                        con.setConnectTimeout(ms);
                        con.setReadTimeout(ms);
                        // Redirects are followed by hand here so the final URL can be reported.
                        // Only 301, 302 and 303 are followed, so a 307 ends as "CheckError" with
                        // "Code: 307".
                        con.setInstanceFollowRedirects(false);
                        con.setRequestMethod("HEAD");
                        if (xSessionName != null) {
                            con.setRequestProperty(xSessionName, getCurrentXSessionValue());
                        }

                        // Reading the header fields sends the HEAD request, and the status below
                        // comes from that same response.
                        headFields = con.getHeaderFields();
                        int res = con.getResponseCode();

                        if (res == HttpURLConnection.HTTP_MOVED_PERM || res == HttpURLConnection.HTTP_MOVED_TEMP || res == HttpURLConnection.HTTP_SEE_OTHER) {
                            need302 = true;
                            String location = con.getHeaderField("Location");

                            log("URL 302 redirect -->" + location);
                            if (location.indexOf("http://") < 0) {
                                // 重新组成URL
                                URI u1 = new URI(curUrl);
                                u1 = u1.resolve(location);
                                location = u1.toString();
                            }

                            curUrl = location;
                            // continue in a do-while jumps to the condition, which need302 makes
                            // true, so the loop restarts with the new URL.
                            continue;

                        }

                        if (res >= 200 && res <= 299) {
                            simpleSendMessage("CheckOK", url, curUrl);
                        } else {
                            simpleSendMessage("CheckError", url, "Code: " + res);
                        }

                    } while (need302);
                } catch (MalformedURLException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                } catch (ProtocolException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                } catch (IOException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                } catch (URISyntaxException e) {
                    simpleSendMessage("CheckError", url, e.getLocalizedMessage());
                }
            }
        };

        new Thread(ra).start();
    }

    /** The platform's default trust manager: chains are checked against the system's trusted certificates. */
    public static class TrustAnyTrustManager implements X509TrustManager {
        private final X509TrustManager platform;

        /**
         * A CertificateException from obtaining the delegate is rethrown as
         * KeyManagementException, which applyTlsSettings already declares, so callers report it as
         * a key management failure.
         */
        public TrustAnyTrustManager() throws KeyManagementException {
            try {
                platform = DownloadeUtil.TrustAnyTrustManager.platform();
            } catch (CertificateException e) {
                throw new KeyManagementException(e);
            }
        }

        /**
         * This method and the two below forward to the delegate unchanged; this class adds no
         * checks of its own.
         */
        public void checkClientTrusted(
                java.security.cert.X509Certificate[] chain, String authType)
                throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(
                java.security.cert.X509Certificate[] chain, String authType)
                throws CertificateException {
            platform.checkServerTrusted(chain, authType);
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }

    /**
     * Hostname check installed by applyTlsSettings. If a pin exists for the host or a parent
     * domain, the session passes when the pin matches the public-key hash of some certificate
     * reachable along an unbroken signature chain from the server's certificate. The hash is
     * Base64 SHA-256 and the comparison ignores case. Otherwise, and on any error, the result is
     * skip_all_hostname_veryfy.
     */
    public static class TrustAnyHostnameVerifier implements HostnameVerifier {

        public TrustAnyHostnameVerifier() {
        }

        public boolean verify(String hostname, SSLSession session) {
            log("SSLdebug: verify: " + hostname + " : " + session.getPeerHost());

            String pin = findPin(hostname);
            if (pin == null) {
                return skip_all_hostname_veryfy;
            }

            log("get sslpin " + hostname + " : " + pin);

            try {
                X509Certificate[] cert = session.getPeerCertificateChain();

                // Example: take a chain [server, intermediate, root] with the intermediate's key
                // pinned. At i = 0 the hash does not match. At i = 1 the code first checks that
                // the server certificate is signed by the intermediate, then matches. A failed
                // signature check throws and jumps to the catch blocks before later certificates
                // are tried.
                for (int i = 0; i < cert.length; i++) {
                    X509Certificate c = cert[i];
                    // a pin counts only on the chain of signatures from the server's own certificate
                    if (i > 0)
                        cert[i - 1].verify(c.getPublicKey());
                    MessageDigest sha256Digest;
                    sha256Digest = MessageDigest.getInstance("SHA-256");
                    byte[] encode = c.getPublicKey().getEncoded();
                    sha256Digest.update(encode, 0, encode.length);

                    // The hash covers only the encoded public key, so a renewed certificate that
                    // keeps the same key still matches.
                    String psk = Base64.encodeToString(sha256Digest.digest(), Base64.NO_WRAP);
                    if (psk.compareToIgnoreCase(pin) == 0)
                        return true;
                    else
                        log("SSLdebug: check pin failed: " + psk + ":" + pin);
                }

            } catch (SSLPeerUnverifiedException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (javax.security.cert.CertificateException e) {
                e.printStackTrace();
            }

            return skip_all_hostname_veryfy;
        }
    }

    /**
     * Looks up the pin for the host, then for each parent domain by dropping the leading label.
     * Example: "a.b.example.com" tries "a.b.example.com", "b.example.com", "example.com" and
     * "com", then stops because removing "com" leaves "", which is shorter than 3. The equality
     * check stops on a name the pattern cannot shorten, such as one starting with a dot. Map
     * lookups are case-sensitive.
     */
    private static String findPin(String hostname) {
        if (hostname == null) return null;
        String pin = sslPin.get(hostname);
        while (pin == null) {
            String next = hostname.replaceFirst("^[^\\.]+\\.*", "");
            if (next == null || next.length() < 3 || hostname.equalsIgnoreCase(next))
                return null;

            hostname = next;
            pin = sslPin.get(hostname);
        }
        return pin;
    }

    /**
     * Leaves the connection's default TLS setup alone unless the skip flag is set or a pin exists
     * for the host. In that case it installs an SSLContext built on TrustAnyTrustManager plus the
     * pin-checking hostname verifier. It must run before the connection connects, because the
     * socket factory is used at connect time.
     */
    private static void applyTlsSettings(HttpsURLConnection hcon)
            throws NoSuchAlgorithmException, KeyManagementException {
        if (!skip_all_hostname_veryfy && findPin(hcon.getURL().getHost()) == null) {
            return;
        }
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, new TrustManager[]{new TrustAnyTrustManager()}, new java.security.SecureRandom());
        hcon.setSSLSocketFactory(sc.getSocketFactory());
        hcon.setHostnameVerifier(new TrustAnyHostnameVerifier());
    }

    /**
     * Carries the HTTP status of a non-200 reply, or -1 when the reply had no body stream.
     */
    static class HttpClientException extends Exception {
        private static final long serialVersionUID = 7707217313044052742L;
        public int responseCode = -1;

        public HttpClientException(int responseCode) {
            this.responseCode = responseCode;
        }

    }


    private String getWithSyncInner(final String url, final int connectionTimeOut,
                                    final int readTimeOut, final String encoding) throws UnknownHostException, HttpClientException, MalformedURLException, ProtocolException, IOException, NoSuchAlgorithmException, KeyManagementException {
        if (url.startsWith("file:///android_asset/")) {
            String assetPath = url.substring("file:///android_asset/".length());
            return IOUtils.toString(view.activity.getAssets().open(assetPath), encoding);
        }

        if (url.startsWith("file://")) {
            return FileUtils.readFileToString(new File(URI.create(url)), encoding);
        }

        headFields = null;
        URL u = new URL(url);
        log("HttpClient URL-->" + url + " : " + u.getHost());
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setUseCaches(false);
        con.setDefaultUseCaches(false);

        if (con instanceof HttpsURLConnection) {
            applyTlsSettings((HttpsURLConnection) con);
        }

        con.setConnectTimeout(connectionTimeOut * 1000);
        con.setReadTimeout(readTimeOut * 1000);
        con.setRequestMethod("GET");
        if (xSessionName != null) {
            con.setRequestProperty(xSessionName, getCurrentXSessionValue());
        }

        log("HttpClient SSLdebug: connect...");
        con.connect();
        log("HttpClient SSLdebug: connected!");

        // headFields is set before the status check, so getHeaderString can still read the headers
        // when the call then throws for a non-200 reply.
        headFields = con.getHeaderFields();


        int res = con.getResponseCode();
        log("HttpClient URL-->" + url + " : " + res);
        if (res != HttpURLConnection.HTTP_OK) {
            throw new HttpClientException(res);
        }

        InputStream is = con.getInputStream();

        if (is == null) {
            log("HttpClient URL-->" + url + " inputStream is null ");
            throw new HttpClientException(-1);
        }

        if (encoding != null && encoding.trim().length() > 0) {
            log("HttpClient get result ..." + encoding);
            return IOUtils.toString(is, encoding);
        } else {
            log("HttpClient get result ...");
            return IOUtils.toString(is);
        }
    }


    /**
     * Central outcome sender for the asynchronous calls. A null name becomes "Complete" and null
     * data becomes "". A body longer than MAX_CONTENT_SIZE characters, for example a
     * 600000-character reply, is replaced by an "Overflow" message with empty data and code -1.
     */
    private static void sendMessage(WaeWebView destView, int objectId, String name, String url, int code,
                                    String data, Object... args) {

        if (name == null) name = "Complete";
        if (data == null) data = "";

        if (data.length() > MAX_CONTENT_SIZE) {
            Log.d(TAG, "HttpClient recv big data overflow!");
            name = "Overflow";
            data = "";
            code = -1;
        }

        // Every caller in this class passes either no extra arguments, which Java delivers as an
        // empty array, or strings. So args is never null from these calls, and the first branch is
        // reached only by an explicit null.
        if (args == null) {
            MessageManager.sendMessage(destView, objectId, name, url, code, data);
        } else {
            MessageManager.sendMessage(destView, objectId, name, url, code, data, args);
        }
    }


    /**
     * 简化的同步Get请求.
     *
     * @param url
     */
    public String get(String url) {
        // Same as getWithSync(url): blocks, shows the progress view and returns "" on failure.
        return getWithSync(url);
    }

    /**
     * 获取当前的Url地址
     */
    @Deprecated
    public void getCurrentPageUrl() {
        // The page URL is read on the UI thread, where WebView calls belong, and sent as a
        // "GetCurrentPageUrl" message.
        view.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MessageManager.sendMessage(view, objectId,
                        "GetCurrentPageUrl", view.getUrl());
            }
        });

    }

    @Deprecated
    public void getDataAsyncByCallBack(final String url, final String callbackName) {
        // Fetches on the executor, then runs callbackName in the page with the body as the single
        // element of "arguments". A failed fetch still calls back, with "".
        log("getDataAsyncByCallBack");

        WaeApplication.execute(new Runnable() {
            public void run() {
                String ret = "";
                try {
                    ret = getWithSyncInner(url, mConnectionTimeOut, mReadTimeOut, mEncoding);

                } catch (Exception ex) {
                }

                // The callback is skipped if the object no longer has a view when the fetch ends.
                if (view != null) {
                    view.execScriptLineAsync(callbackName + "({ arguments : " + MessageManager.toJson(new String[]{ret}) + " })");
                }
            }
        });

    }

    /**
     * Sends a HEAD request and returns the headers as a JSON object mapping each name to its first
     * value, or "" on error. Unlike the GET path, no timeouts, TLS settings or headFields update
     * apply here.
     */
    public String sendHead(String url) {
        try {
            URL u = new URL(url);
            HttpURLConnection tempUrlConnection = (HttpURLConnection) u.openConnection();

            if (xSessionName != null) {
                tempUrlConnection.setRequestProperty(xSessionName, getCurrentXSessionValue());
            }

            tempUrlConnection.setRequestMethod("HEAD");

            int res = tempUrlConnection.getResponseCode();
            if (res == -1) {
                Log.w(TAG, "getResponseHeaders response code is -1 !");
            }

            Map<String, List<String>> fields = tempUrlConnection.getHeaderFields();
            JSONObject headInfo = new JSONObject();
            if (fields == null)
                return "";
            for (Map.Entry<String, List<String>> thisEntry : fields.entrySet()) {
                try {
                    // HttpURLConnection reports the status line under a null key. It is skipped so
                    // the JSON holds only named headers.
                    if (thisEntry.getKey() != null) {
                        headInfo.put(thisEntry.getKey(), thisEntry.getValue().get(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return headInfo.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 返回上次请求的响应头字段的第一个值，例如 "Location"。
     *
     * @param feildName
     * @return
     */
    public String getHeaderString(String feildName) {
        // Reads headFields as left by this object's most recent request that set it, including a
        // failed one. null means no headers were recorded or the name is absent.
        if (headFields == null) {
            return null;
        }
        if (!headFields.containsKey(feildName)) {
            return null;
        }
        return headFields.get(feildName).get(0);
    }

    /**
     * Same lookup, then Base64-decodes the first value and builds a String with the platform
     * default charset. An invalid Base64 value makes decode throw.
     */
    public String getHeaderString1(String feildName) {
        if (headFields == null) {
            return null;
        }
        if (!headFields.containsKey(feildName)) {
            return null;
        }
        String str = headFields.get(feildName).get(0);
        return new String(android.util.Base64.decode(str.getBytes(), Base64.DEFAULT));
    }


    /**
     * The touch listener returns true, so touches on the progress view are consumed there and do
     * not reach views behind it while a synchronous fetch runs.
     */
    private View getProgressViewInner() {
        progressView = ProgressView.getProgressView(view.activity, HttpClient.class);
        progressView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return progressView;
    }

    /**
     * Posted to the UI thread because show() is called from a thread that then blocks or fetches.
     */
    private void show() {
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                view.activity.show(getProgressViewInner(), true);
            }
        });
    }

    /**
     * Returns quietly when the view or its activity is gone.
     */
    private void hide() {
        if (view == null)
            return;

        if (view.activity == null)
            return;

        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                view.activity.hide(getProgressViewInner());
            }
        });
    }

    @Override
    public void destory() {
        // Saves DataCacher's data for the activity before the base class tears the object down.
        DataCacher.getDataCacher(view.activity).saveCacheData();
        super.destory();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    }

    /**
     * Downloads on the executor into local_path with fixed 30-second timeouts. Reports "Success"
     * with code 0, or "Failure" with the HTTP status or -1; local_path is the data in every case.
     * Any existing file is deleted first and missing parent directories are created, so a failure
     * before copying leaves no file at local_path.
     */
    public void downloadTo(final String downloadUrl, final String local_path) {

        Runnable ra = new Runnable() {
            public void run() {
                log("Downloading " + downloadUrl + " into " + local_path);

                File f = new File(local_path);
                if (f.exists()) {
                    f.delete();
                }
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                File of = new File(local_path);
                try {
                    headFields = null;
                    URL u = new URL(downloadUrl);
                    HttpURLConnection con = (HttpURLConnection) u.openConnection();

                    if (con instanceof HttpsURLConnection) {
                        applyTlsSettings((HttpsURLConnection) con);
                    }

                    int connectionTimeOut = 30;
                    int readTimeOut = 30;

                    con.setConnectTimeout(connectionTimeOut * 1000);
                    con.setReadTimeout(readTimeOut * 1000);
                    con.setRequestMethod("GET");
                    con.setUseCaches(false);

                    if (xSessionName != null) {
                        con.setRequestProperty(xSessionName, getCurrentXSessionValue());
                    }

                    // Reading the header fields opens the connection and sends the request, so
                    // every request setting must be applied above this line.
                    headFields = con.getHeaderFields();

                    int res = con.getResponseCode();
                    log("Downloading " + downloadUrl + " responseCode: " + res);
                    if (res != HttpURLConnection.HTTP_OK) {
                        sendMessage(view, objectId, "Failure", downloadUrl, res, local_path);
                        return;
                    }

                    InputStream is = con.getInputStream();

                    if (is == null) {
                        sendMessage(view, objectId, "Failure", downloadUrl, -1, local_path);
                        return;
                    }

                    FileOutputStream fos = new FileOutputStream(of);
                    try {
                        IOUtils.copy(is, fos);
                        is.close();
                        fos.close();
                        sendMessage(view, objectId, "Success", downloadUrl, 0, local_path);
                    } finally {
                        is.close();
                    }
                    return;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }

                // Reached only after an exception was caught; the success path and the
                // status-failure path both return earlier.
                sendMessage(view, objectId, "Failure", downloadUrl, -1, local_path);
            }
        };

        WaeApplication.execute(ra);
    }

    /**
     * POSTs entity with the given content type and returns the body decoded with encoding, or with
     * the platform default when encoding is blank. Content-Length and the written bytes both come
     * from entity.getBytes() with the platform default charset, so they agree. The single timeout,
     * in seconds, covers both connect and read. A non-200 status throws HttpClientException.
     */
    private String sendPostInner(String url, String contype, String entity, String encoding, int connectionTimeOut)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, HttpClientException {

        headFields = null;

        URL u = new URL(url);

        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        if (con instanceof HttpsURLConnection) {
            applyTlsSettings((HttpsURLConnection) con);
        }

        if (xSessionName != null) {
            con.setRequestProperty(xSessionName, getCurrentXSessionValue());
        }

        int timeoutMS = connectionTimeOut * 1000;
        con.setConnectTimeout(timeoutMS);
        con.setReadTimeout(timeoutMS);
        con.setDoInput(true); // allow inputs
        con.setDoOutput(true); // allow outputs
        con.setRequestMethod("POST");
        con.setUseCaches(false);
        con.setRequestProperty("Content-Type", contype);
        con.setRequestProperty("Content-Length", String.valueOf((entity.getBytes()).length));
        con.getOutputStream().write(entity.getBytes());

        // Asking for the headers completes the request, so the body must already be written above.
        headFields = con.getHeaderFields();

        int res = con.getResponseCode();
        if (res != HttpURLConnection.HTTP_OK) {
            throw new HttpClientException(res);
        }

        InputStream is = con.getInputStream();

        if (is == null) {
            throw new HttpClientException(-1);
        }

        if (encoding != null && encoding.trim().length() > 0) {
            return IOUtils.toString(is, encoding);
        } else {
            return IOUtils.toString(is);
        }
    }

    /**
     * Returns "" on any checked failure, so a failed POST looks the same as an empty reply body.
     */
    public String sendPostSync(String url, String contype, String postData, String encode, int timeout) {
        try {
            return sendPostInner(url, contype, postData, encode, timeout);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpClientException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * The shorter overloads fill in the instance encoding and connection timeout.
     */
    public String sendPostSync(String url, String contype, String postData, String encode) {
        return sendPostSync(url,  contype,postData,encode,mConnectionTimeOut);
    }

    public String sendPostSync(String url, String contype, String postData) {
        return sendPostSync(url, contype,postData,mEncoding,mConnectionTimeOut);
    }

    /**
     * Runs the POST on the executor. Sends "Complete" with code 200 and the body, or "Error" with
     * -1 and the exception message, or "Error" with the HTTP status for a non-200 reply.
     */
    public void sendPostAsync(final String url, final String contype, final String postData, final String encode, final int timeout) {
        Runnable ra = new Runnable() {

            public void run() {
                String res;
                try {
                    res = sendPostInner(url, contype, postData, encode, timeout);
                    sendMessage(view, objectId, "Complete", url, HttpURLConnection.HTTP_OK, res);
                    return;

                } catch (KeyManagementException e) {
                    sendMessage(view, objectId, "Error", url, -1, e.getLocalizedMessage());
                } catch (NoSuchAlgorithmException e) {
                    sendMessage(view, objectId, "Error", url, -1, e.getLocalizedMessage());
                } catch (IOException e) {
                    sendMessage(view, objectId, "Error", url, -1, e.getLocalizedMessage());
                } catch (HttpClientException e) {
                    sendMessage(view, objectId, "Error", url, e.responseCode, "ResponseCode Error");
                }

            }
        };

        WaeApplication.execute(ra);
    }

    public void sendPostAsync(String url,String contype,String postData,String encode) {
        sendPostAsync(url,contype,postData,encode,mConnectionTimeOut);
    }
    public void sendPostAsync(String url,String contype,String postData) {
        sendPostAsync(url,contype,postData,mEncoding,mConnectionTimeOut);
    }

    /**
     * Form posts default to "application/x-www-form-urlencoded"; this overload sends an empty
     * body.
     */
    public void sendPostAsync(String url) {
        sendPostAsync(url, "application/x-www-form-urlencoded", "",mEncoding,mConnectionTimeOut);
    }

    public void sendPostAsync(String url, String postData) {
        sendPostAsync(url, "application/x-www-form-urlencoded", postData,mEncoding,mConnectionTimeOut);
    }

    /**
     * Resumable chunked upload. Shows a progress dialog, runs uploadFileInner on a new thread, and
     * sends "Over" with the server's path for the file, or with "Error". A missing local file gets
     * "File Not Exist" without any request being made.
     */
    public void uploadFile2(final String local_file_path, final String action_url) {
        final File file = new File(local_file_path);
        if (!file.exists()) {
            MessageManager.sendMessage(view, getObjectId(), "Over", "", "File Not Exist");
            return;
        }

        // The dialog stays up until the worker dismisses it after the upload returns.
        final ProgressDialog progressDialog = ProgressDialog.show(view.activity, "", "正在上传文件...");
        Runnable ra = new Runnable() {

            @Override
            public void run() {
                String res = uploadFileInner(file, action_url);

                Log.d(TAG, "upload file to : " + res);
                progressDialog.dismiss();

                if (res == null) {
                    MessageManager.sendMessage(view, getObjectId(), "Over", "", "Error");
                } else {
                    MessageManager.sendMessage(view, getObjectId(), "Over", res);
                }
            }
        };
        new Thread(ra).start();
    }

    /**
     * Chunk size in bytes, 256 KiB. Upload offsets are rounded down to a multiple of it.
     */
    int segment_size = 256 * 1024;

    /**
     * Works with a server that tracks partial uploads by file name. "status" returns, as a decimal
     * number, the bytes the server already has. Each "upload" sends one chunk with its start, size
     * and total and returns the new count. "path" returns where the file ended up. Any non-numeric
     * reply, including the null from a failed request, makes parseInt throw and the result null.
     */
    public String uploadFileInner(File file, String action_url) {
        String res = null;
        String uuid = file.getName();
        res = sendPostForm(action_url, uuid, null, "action", "status");
        log("uploadFile, get file length: " + res);

        int uploadedLength = 0;
        RandomAccessFile raf = null;
        long start = 0;

        try {
            try {
                uploadedLength = Integer.parseInt(res);
                raf = new RandomAccessFile(file, "r");

                while (uploadedLength < file.length()) {
                    // Example: if the server reports 300000 bytes, start = (300000 / 262144) *
                    // 262144 = 262144, so the chunk containing the resume point is sent again from
                    // its first byte.
                    start = (uploadedLength / segment_size) * segment_size;
                    raf.seek(start);
                    byte[] buffer = new byte[segment_size];
                    int readNum = raf.read(buffer);
                    // The last chunk is usually short, so the buffer is trimmed to send only the
                    // bytes actually read.
                    if (readNum != segment_size) {
                        byte[] newbuffer = new byte[readNum];
                        System.arraycopy(buffer, 0, newbuffer, 0, readNum);
                        buffer = newbuffer;
                    }

                    log("uploadFile, from: " + start + " - " + readNum + " : " + file.length());
                    res = sendPostForm(action_url, file.getName(), buffer, "action", "upload", "start", (start + ""), "size", (readNum + ""), "total", (file.length() + ""));
                    log("uploadFile, get file length 2: " + res);
                    // The loop ends only when the server's count reaches the local file length.
                    uploadedLength = Integer.parseInt(res);
                }

                log("uploadFile, upload over, try to get file path ");
                res = sendPostForm(action_url, file.getName(), null, "action", "path");
            } catch (NumberFormatException e) {
                e.printStackTrace();
                res = null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                res = null;
            } catch (IOException e) {
                e.printStackTrace();
                res = null;
            }
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * A random boundary per instance, shared by every form this object sends.
     */
    String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
    String PREFIX = "--";
    String LINEND = "\r\n";
    String MULTIPART_FROM_DATA = "multipart/form-data";
    String CHARSET = "UTF-8";


    /**
     * Builds one text part: the boundary line, the headers, a blank line, then the value and a
     * line end. Example: name "action" with value "status" yields "--" + BOUNDARY, a
     * Content-Disposition with name="action", the two content headers, an empty line, then
     * "status".
     */
    String getFormdataParam(String paramName, String vp) {
        StringBuilder sb = new StringBuilder();
        sb.append(PREFIX).append(BOUNDARY).append(LINEND);
        sb.append("Content-Disposition: form-data; name=\"" + paramName + "\"" + LINEND);
        sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
        sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
        sb.append(LINEND);// 参数头设置完以后需要两个换行，然后才是参数内容
        sb.append(vp).append(LINEND);

        return sb.toString();
    }


    /**
     * Read timeout in milliseconds for sendPostForm. No connect timeout is set there.
     */
    int post_timeout = 30000;

    /**
     * Posts a multipart form in this order: a "name" part holding uuid, one text part per
     * name/value pair in valProper, an optional "file" part with file_bytes, then the closing
     * boundary. Returns the body on 200, or null on any other status or an I/O error. An odd
     * trailing element in valProper has no value and is skipped by the loop bound.
     */
    public String sendPostForm(String actionUrl, String uuid, byte[] file_bytes, String... valProper) {

        String result = null;
        log("sendPostForm: " + actionUrl);

        try {
            URL url = new URL(actionUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(post_timeout);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("connection", "keep-alive");
            con.setRequestProperty("Charsert", "UTF-8");
            con.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);

            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.write(getFormdataParam("name", uuid).getBytes());
            log("append param name");
            for (int i = 0; i < valProper.length - 1; i += 2) {
                String vpName = valProper[i];
                String vpVal = valProper[i + 1];
                dos.write(getFormdataParam(vpName, vpVal).getBytes());
                log("append param " + vpName);
            }

            if (file_bytes != null && file_bytes.length > 0) {
                StringBuilder sb1 = new StringBuilder();
                sb1.append(PREFIX);
                sb1.append(BOUNDARY);
                sb1.append(LINEND);
                sb1.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + uuid + "\"" + LINEND);
                sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
                sb1.append(LINEND);
                dos.write(sb1.toString().getBytes());
                dos.write(file_bytes);
                Log.d(TAG, "write data " + file_bytes.length);
                dos.write(LINEND.getBytes());
            }

            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND)
                    .getBytes();
            dos.write(end_data);
            dos.flush();

            int res = con.getResponseCode();
            Log.d(TAG, "get res code: " + res);
            StringBuilder res_content = new StringBuilder();
            if (res == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                int ch;
                // Each byte becomes one char, so non-ASCII bytes in the reply are not decoded as
                // UTF-8. The numeric replies that uploadFileInner expects are unaffected.
                while ((ch = is.read()) != -1) {
                    res_content.append((char) ch);
                }
                Log.d(TAG, "read res: " + res_content.toString());
            }

            dos.close();
            con.disconnect();
            return res == HttpURLConnection.HTTP_OK ? res_content.toString() : null;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uploads the whole file into target_path on the server in a single request, on a new thread
     * behind a progress dialog. "Over" carries the server path, or null on failure. A missing file
     * gets "File Not Exist".
     */
    public void uploadFile(final String local_file_path, final String action_url, final String target_path) {
        final File file = new File(local_file_path);
        if (!file.exists()) {
            MessageManager.sendMessage(view, getObjectId(), "Over", "", "File Not Exist");
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(view.activity, "", "正在上传文件...");
        Runnable ra = new Runnable() {

            @Override
            public void run() {
                String res = uploadFileInner_Simple(file, action_url, target_path);

                Log.d(TAG, "upload file to : " + res);
                progressDialog.dismiss();
                MessageManager.sendMessage(view, getObjectId(), "Over", res);
            }
        };
        new Thread(ra).start();
    }

    /**
     * Sends a "path" text part holding target_path, then a "file" part streamed from disk in 1 KiB
     * pieces, with a 5-second read timeout. On 200 it returns "/" + target_path + "/" + file name;
     * for example, "docs" and "a.png" give "/docs/a.png". The reply body is only logged. Any other
     * status or an exception gives null.
     */
    public String uploadFileInner_Simple(File local_file, String action_url, String target_path) {
        // These locals shadow the instance fields of the same names, so this upload uses its own
        // random boundary.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";

        String CHARSET = "UTF-8";
        try {
            URL url = new URL(action_url);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setReadTimeout(5000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("connection", "keep-alive");
            urlConn.setRequestProperty("Charsert", CHARSET);
            urlConn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"path\"" + LINE_END);
            sb.append("Content-Type: text/plain; charset=" + CHARSET + LINE_END);
            sb.append("Content-Transfer-Encoding: 8bit" + LINE_END);
            sb.append(LINE_END);// 参数头设置完以后需要两个换行，然后才是参数内容
            sb.append(target_path);
            sb.append(LINE_END);
            dos.write(sb.toString().getBytes());

            Log.d(TAG, "startup upload: " + local_file.getName());
            StringBuilder sb1 = new StringBuilder();
            sb1.append(PREFIX);
            sb1.append(BOUNDARY);
            sb1.append(LINE_END);
            /**
             * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 filename是文件的名字，包含后缀名的 比如:abc.png
             */
            sb1.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + local_file.getName() + "\"" + LINE_END);
            sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
            sb1.append(LINE_END);
            dos.write(sb1.toString().getBytes());
            InputStream is = new FileInputStream(local_file);
            byte[] bytes = new byte[1024];
            int len = 0;
            long sl = 0;
            while ((len = is.read(bytes)) != -1) {
                dos.write(bytes, 0, len);
                sl += len;

                Log.d(TAG, "write : " + len + " : " + sl);
            }
            is.close();
            dos.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
                    .getBytes();
            dos.write(end_data);
            dos.flush();

            int res = urlConn.getResponseCode();
            Log.d(TAG, "get res code: " + res);
            if (res == HttpURLConnection.HTTP_OK) {
                InputStream is1 = urlConn.getInputStream();
                int ch;
                StringBuilder res_content = new StringBuilder();
                while ((ch = is1.read()) != -1) {
                    res_content.append((char) ch);
                }
                Log.d(TAG, "read res: " + res_content.toString());
            }

            dos.close();
            urlConn.disconnect();
            return res == HttpURLConnection.HTTP_OK ? "/" + target_path + "/" + local_file.getName() : null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
