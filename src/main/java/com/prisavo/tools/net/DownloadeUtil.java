package com.prisavo.tools.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;

/**
 * 下载类，支持HTTPS
 */
public class DownloadeUtil {
    /**
     * Gates Logd only; DownloadListener.onDownload and start() call Log.d directly, so they log
     * whatever this is set to.
     */
    public static boolean isDebug = false;
    public static void Logd(String tag, String msg) {
        if (!isDebug) return;
        Log.d(tag, msg);
    }

    /**
     * Shared by every static and instance connection. Values are in seconds and each setup
     * multiplies them by 1000, so 40 becomes a 40000 ms connect and read timeout. They are not
     * final, so a change affects all later downloads.
     */
    static int connectTimeout = 40; // in s
    static int readTimeout = 40; // in s

    /**
     * 获取资源文件
     */
    public static boolean download(Context context, String urlStr, String path, String name, Boolean mOverwrite) throws IOException {
        Logd("Downloader", "Downloading " + urlStr + " into " + path + "/" + name);
        File dir = new File(path);
        if (!dir.exists()) {
            Logd("Downloader", "directory " + path + " created");
            // The mkdirs result is not checked; if the directory still does not exist, the
            // FileOutputStream below throws FileNotFoundException out of the method.
            dir.mkdirs();
        }

        File file = new File(path, name);

        // mOverwrite is unboxed here, so a null Boolean throws NullPointerException. Passing false
        // when the file exists returns false and leaves the file untouched.
        if(!mOverwrite &&file.exists()){
            Logd("DownloaderPlugin","File already exist,we don't overwrite it!");
            return false;
        }

        // Opening the stream creates or truncates the target before the source is opened, so any
        // later failure leaves an empty or partial file at path/name.
        FileOutputStream fileOutputStream = new FileOutputStream(file);

        if (urlStr.startsWith("file:///android_asset/")) {
            String filePath = urlStr.substring(22);
            InputStream in = context.getAssets().open(filePath);
            try {
                IOUtils.copy(in, fileOutputStream);
            } finally {
                fileOutputStream.close();
                in.close();
            }
            return true;
        } else if (urlStr.startsWith("file://")) {
            // URI.create throws IllegalArgumentException for a malformed URI, and File(URI)
            // accepts only absolute, hierarchical file URIs.
            InputStream in = new FileInputStream(new File(URI.create(urlStr)));
            try {
                IOUtils.copy(in, fileOutputStream);
            } finally {
                fileOutputStream.close();
                in.close();
            }
            return true;
        } else {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Caching is switched off so the GET reaches the server rather than a cached
                // response. setDefaultUseCaches also changes the default for URLConnections
                // created later.
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                if (urlConnection instanceof HttpsURLConnection) {
                    // The context's only trust manager defers each certificate check to the system
                    // trust store, and the hostname verifier defers to the default one, so
                    // certificate and host checks follow the platform's rules.
                    SSLContext sc = SSLContext.getInstance("SSL");
                    TrustManager tm = new TrustAnyTrustManager();
                    sc.init(null, new TrustManager[] { tm }, new java.security.SecureRandom());
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new TrustAnyHostnameVerifier());
                }
                urlConnection.setConnectTimeout(connectTimeout * 1000);
                urlConnection.setReadTimeout(readTimeout * 1000);
                urlConnection.setRequestMethod("GET");
                // getResponseCode sends the request. Only 200 copies the body; any other status
                // falls through to close the empty target and return false.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    if (in == null) {
                        fileOutputStream.close();
                        return false;
                    }
                    try {
                        IOUtils.copy(in, fileOutputStream);
                    } finally {
                        fileOutputStream.close();
                        in.close();
                    }
                    return true;
                }
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            fileOutputStream.close();
            return false;
        }
    }

    /**
     * 不带Context的下载接口
     */
    public static boolean download_simple(String urlStr, String path, String name) {
        // Handles sources like download but without a Context. It has no asset branch and no
        // overwrite check, so the target is always truncated. Every checked exception is caught
        // and reported as false.
        Logd("Downloader", "Downloading " + urlStr + " into " + path + "/" + name);
        File dir = new File(path);
        if (!dir.exists()) {
            Logd("Downloader", "directory " + path + " created");
            dir.mkdirs();
        }

        File file = new File(path, name);
        // Starts as null so the open can sit in its own try; a missing directory returns false
        // here.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        if (urlStr.startsWith("file://")) {
            // in stays null if the FileInputStream cannot be opened, so the finally checks it
            // before closing. The return true inside the try still runs the finally first.
            InputStream in = null;
            try {
                in = new FileInputStream(new File(URI.create(urlStr)));
                IOUtils.copy(in, fileOutputStream);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fileOutputStream.close();
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                if (urlConnection instanceof HttpsURLConnection) {
                    SSLContext sc = SSLContext.getInstance("SSL");
                    TrustManager tm = new TrustAnyTrustManager();
                    sc.init(null, new TrustManager[]{tm}, new java.security.SecureRandom());
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new TrustAnyHostnameVerifier());
                }
                urlConnection.setConnectTimeout(connectTimeout * 1000);
                urlConnection.setReadTimeout(readTimeout * 1000);
                urlConnection.setRequestMethod("GET");
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    if (in == null) {
                        fileOutputStream.close();
                        return false;
                    }
                    try {
                        IOUtils.copy(in, fileOutputStream);
                    } finally {
                        fileOutputStream.close();
                        in.close();
                    }
                    return true;
                }
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            // close is wrapped because this method declares no checked exceptions.
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 执行下载
     */
    public static boolean download(Context context, String urlStr, String path, String name, Boolean mOverwrite, final DownloadListener listener) throws IOException {
        // Works like the first download but streams the HTTP body itself so the listener sees each
        // chunk. listener must not be null on the HTTP path, because its block_size is read there.
        Logd("Downloader", "Downloading " + urlStr + " into " + path + "/" + name);
        File dir = new File(path);
        if (!dir.exists()) {
            Logd("Downloader", "directory " + path + " created");
            dir.mkdirs();
        }

        File file = new File(path, name);

        if(!mOverwrite &&file.exists()){
            Logd("Downloader","File already exist,we don't overwrite it!");
            return false;
        }

        FileOutputStream fileOutputStream = new FileOutputStream(file);

        if (urlStr.startsWith("file:///android_asset/")) {
            String filePath = urlStr.substring(22);
            InputStream in = context.getAssets().open(filePath);
            try {
                IOUtils.copy(in, fileOutputStream);
            } finally {
                fileOutputStream.close();
                in.close();
            }
            return true;
        } else if (urlStr.startsWith("file://")) {
            InputStream in = new FileInputStream(new File(URI.create(urlStr)));
            try {
                IOUtils.copy(in, fileOutputStream);
            } finally {
                fileOutputStream.close();
                in.close();
            }
            return true;
        } else {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Sends a fixed browser-style User-Agent header, which only this variant sets.
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; ZTE BA520 Build/MRA58K; wv)");
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                if (urlConnection instanceof HttpsURLConnection) {
                    SSLContext sc = SSLContext.getInstance("SSL");
                    TrustManager tm = new TrustAnyTrustManager();
                    sc.init(null, new TrustManager[] { tm }, new java.security.SecureRandom());
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(new TrustAnyHostnameVerifier());
                }
                urlConnection.setConnectTimeout(connectTimeout * 1000);
                urlConnection.setReadTimeout(readTimeout * 1000);
                urlConnection.setRequestMethod("GET");
                int responseCode = urlConnection.getResponseCode();
                Logd("Downloader", "getResponseCode: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    if (in == null) {
                        fileOutputStream.close();
                        return false;
                    }
                    try {
                        // block_size sizes the read buffer, so it must be positive; the default is
                        // 10240 bytes.
                        int block_size = listener.block_size;
                        long mCurrent = 0;
                        long mTotal = 0;
                        try {
                            // getContentLength returns -1 when the length header is missing or too
                            // large for an int. mTotal then stays at or below 0, and every
                            // reported rate is 0.
                            mTotal = urlConnection.getContentLength();
                            Logd("Download", "Download get Header total: " + mTotal);
                        } catch (Exception e) {
                            Logd("Download", "Download meet : " + e.getLocalizedMessage());
                        }
                        byte[] buffer = new byte[block_size];

                        int readBytes = in.read(buffer);
                        // read returns -1 at end of stream. Each chunk is written before the
                        // listener is told, so mCurrent always equals the bytes already passed to
                        // the file stream.
                        while (readBytes > 0) {
                            fileOutputStream.write(buffer, 0, readBytes);
                            mCurrent += readBytes;
                            // Gives a percentage with two decimals, and integer division truncates
                            // first. For example, mCurrent 1 of mTotal 3 gives 10000/3 = 3333,
                            // then 33.33, while 512 of 2048 gives 25.0.
                            float mRate = mTotal > 0 ? (10000L * mCurrent / mTotal / 100f) : 0;
                            // The listener runs on the calling thread between reads, so a slow
                            // callback slows the download.
                            listener.onDownload(mRate, mCurrent, mTotal);
                            readBytes = in.read(buffer);
                        }
                        in.close();
                    } finally {
                        fileOutputStream.close();
                        in.close();
                    }
                    return true;
                }
            } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
            fileOutputStream.close();
            return false;
        }
    }

    /**
     * Default progress sink. Subclass it and override onDownload to receive the percentage, the
     * bytes so far and the total, which is 0 or below when unknown.
     */
    public static class DownloadListener {
        public int block_size = 1024 * 10;
        public void onDownload(float mRate, long mCurrent, long mTotal) {
            Log.d("DownloadUtil", "Download rate " + mRate + "%, current " + mCurrent + "/" + mTotal);
        }
    }

    /**
     * Each check builds the platform trust manager and delegates to it, so a chain passes only if
     * the system trust store accepts it.
     */
    public static class TrustAnyTrustManager implements X509TrustManager {
        // The platform's own trust manager: the system's trusted certificates decide.
        public static X509TrustManager platform() throws CertificateException {
            try {
                // Initialising with a null KeyStore loads the system's default trust store. A new
                // factory is built on every call, and its first manager is cast to
                // X509TrustManager.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                return (X509TrustManager) factory.getTrustManagers()[0];
            } catch (GeneralSecurityException e) {
                // Wrapping keeps the failure inside the CertificateException that the check
                // methods declare.
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The empty array means this manager advertises no accepted issuers; the delegated
            // checks use the platform manager's own store instead.
            return new X509Certificate[] {};
        }
    }

    /**
     * Delegates to HttpsURLConnection's default verifier, which is fetched at each call, so a
     * default installed later is picked up.
     */
    public static class TrustAnyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    }

    /**
     * Target URL and output path for start() and start1(), set once in the constructor.
     */
    String mUrl;
    String mPath;

    /**
     * Optional XOR key, applied only by start(); with a null or empty key the bytes are written
     * unchanged.
     */
    byte[] key = null;
    /**
     * Progress values written during start() and start1(); -1 in contentLength or downloadSpeed
     * means not known yet.
     */
    long contentLength = -1;
    long writeCount = 0;
    long startTime = 0;
    double downloadSpeed = -1;

    public DownloadeUtil(String url, String path) {
        super();
        mUrl = url;
        mPath = path;
    }

    public void setKey(byte[] _key) {
        key = _key;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getWriteCount() {
        return writeCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage: 250 bytes written of 1000 gives 0.25. It
     * returns -1 while the length is unknown or before any start.
     */
    public double getDownloadRate() {
        if (contentLength <= 0) return -1;
        return (double) writeCount / contentLength;
    }

    //仅仅下载
    public boolean start1() {
        //下载文件时，如果文件存在，就删除文件
        File file = new File(mPath);
        // Removes any earlier file at mPath before streaming.
        if (file.exists()) {
            file.delete();
        }

        //下载文件之前，如果存在残留的tmp文件，就删除它
        File tmp = new File(mPath + ".tmp ");
        if (tmp.exists()) {
            tmp.delete();
        }

        Logd("Downloader", " start download [" + mUrl + "]");

        try {
            URL myURL = new URL(mUrl);
            HttpURLConnection connection = (HttpURLConnection) myURL
                    .openConnection();

            //配置连接类型
            connection.setRequestMethod("GET");
            // Makes this a GET with no request body.
            connection.setDoOutput(false);

            //连接到服务器
            connection.connect();

            int responseCode = connection.getResponseCode();

            Logd("Downloader", "Download start , getResponseCode is " + responseCode);

            // Any status below 300 is accepted, so every 2xx body is written out, including 204
            // and 206.
            if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {

                InputStream inputStream = connection.getInputStream();
                // Read after the stream is opened; it is -1 when the server sends no usable
                // length, which makes getDownloadRate return -1.
                contentLength = connection.getContentLength();

                FileOutputStream fileOutputStream = new FileOutputStream(mPath);

                // Reset on each start so the getters reflect only this run.
                writeCount = 0;
                startTime = System.currentTimeMillis();

                byte[] buf = new byte[1024 * 100];
                int byteRead = inputStream.read(buf);
                // Loops while read returns 0 or more; a 0-byte read writes nothing and only
                // refreshes the speed.
                while (byteRead >= 0) {
                    writeCount += byteRead;
                    fileOutputStream.write(buf, 0, byteRead);

                    long tt = System.currentTimeMillis();
                    // Bytes per second since startTime: 204800 bytes after 2000 ms gives 102400.0.
                    downloadSpeed = writeCount * 1000.0 / (tt - startTime);
                    Logd("Downloader", "Downloader wrteCount " + writeCount + " speed: " + downloadSpeed + " bytes/s");

                    byteRead = inputStream.read(buf);
                }
                fileOutputStream.close();
                inputStream.close();

                // 下载完成后将缓存文件重新命名回下载文件
                tmp.renameTo(file);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean start() {
        // Removes any earlier file. Unlike start1, this path also sets timeouts, disables caching
        // and installs the TLS checks.
        File file = new File(mPath);
        if (file.exists()) {
            file.delete();
        }
        // Uses Log.d directly, so this line is logged even when isDebug is false.
        Log.d("Download", " start download 111 " + mUrl);
        try {
            URL url = new URL(mUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            // 同时兼容http和https协议；https的证书和主机名按系统默认校验。
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext sc = SSLContext.getInstance("SSL");
                TrustManager tm = new TrustAnyTrustManager();
                sc.init(null, new TrustManager[]{tm}, new java.security.SecureRandom());
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new TrustAnyHostnameVerifier());
            }
            urlConnection.setConnectTimeout(connectTimeout * 1000);
            urlConnection.setReadTimeout(readTimeout * 1000);
            urlConnection.setRequestMethod("GET");
            // Reading a header field makes the connection send the request, so every setting above
            // must come first. The Location value is only logged.
            String redirectURL = urlConnection.getHeaderField("Location");
            Logd("Downloader", "redirectURL: " + redirectURL);
            // A status of 300 or above returns false with no file written, and contentLength keeps
            // its previous value.
            if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return false;
            }
            contentLength = urlConnection.getContentLength();
            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(mPath);
            writeCount = 0;
            startTime = System.currentTimeMillis();

            byte[] buf = new byte[1024 * 100];
            int byteRead = inputStream.read(buf);
            while (byteRead >= 0) {
                // 按已写入的字节位置循环使用key做异或
                if (key != null && key.length > 0) {
                    for (int i = 0; i < byteRead; i++) {
                        buf[i] = (byte) (buf[i] ^ key[ (int) ((writeCount + i) % key.length) ]);
                    }
                }
                // writeCount is advanced only after the XOR, because the loop above indexes from
                // the chunk's starting offset.
                writeCount += byteRead;
                fileOutputStream.write(buf, 0, byteRead);
                byteRead = inputStream.read(buf);
            }
            fileOutputStream.close();
            inputStream.close();
            return true;
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        return false;
    }
}
