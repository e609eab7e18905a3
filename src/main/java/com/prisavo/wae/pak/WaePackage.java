/*
 * Downloads, unpacks and versions a zipped web-app package under a per-app root folder. A config
 * XML is fetched from configUrl, or from the fallback localConfigUrl, and its first "string"
 * element supplies the version, package URL and name. If that version is new, the zip is
 * downloaded, extracted into rootPath/<version>, the version and name files are rewritten and
 * other version folders are deleted. With no installed version, a config and zip bundled in the
 * assets under "apps" are tried first. update_pkg wraps doUpdating with a static busy-map entry;
 * updateWithProgress and updateOnBg run it off the UI thread, and static fields share progress,
 * idle time and failure callbacks across instances.
 */
package com.prisavo.wae.pak;

import android.content.Context;
import android.widget.Toast;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.uiAcceleration.nodes.CircleProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instance state (paths, versions, parsed config values, download buffer) belongs to one package
 * root, so one instance should not run two downloads at once: downloadFileTo reuses the buffer,
 * len, size and hasRead fields.
 */
public class WaePackage {

    /**
     * Number of extra update_pkg attempts in updateWithProgress after the first one fails; with 5
     * there are at most 6 calls, spaced by 3 second sleeps, unless a 404 or a newer update stops
     * the loop.
     */
    public static int UPDATE_MAX_TRIES = 5;

    /**
     * Returned by doUpdating when the config or package step fails; errorMessage then holds the
     * reason.
     */
    public static final int UPDATE_FAIL = -1;

    /**
     * Returned when the package was installed from the bundled assets because no version was
     * installed yet.
     */
    public static final int UPDATE_LOCAL = 0;

    /**
     * Returned when the config version equals the installed one, or parses as a number not larger
     * than it.
     */
    public static final int UPDATE_SAME = 1;

    /**
     * Returned when a newer package was downloaded, extracted and recorded in the version file.
     */
    public static final int UPDATE_NETWORK = 2;


    /**
     * Callback type kept in monloadurlfinish through setOnLoadUrlFinish.
     */
    public interface onloadurlfinish {
        public void loadurl(String url);
    }

    onloadurlfinish monloadurlfinish;

    /**
     * Config URLs whose update is running right now, used only as a key set (values are always
     * ""); update_pkg adds and removes the key and isDownloading reads it, across all instances.
     */
    public static HashMap<String,String> urlPak = new HashMap<String, String>();

    /**
     * Set by every constructor call to its load_url argument, so it holds the value of the
     * instance created last.
     */
    public static String lastUrl = null;
    /**
     * Download percentage divided by 1.1, e.g. 55 becomes 50; it is updated only while a
     * FileSizeListener is registered.
     */
    public static int update_rate = 0;

    /**
     * When set before construction, rootPath becomes this path plus "/" and the first 5 characters
     * of the key, instead of the app's private or home folder.
     */
    public static String debug_root_path = null;

    /**
     * Chooses the asset path branch in updateByLocal; when true, every sub-case yields "apps"
     * followed by the URI path as it is.
     */
    public static boolean useHostPortOnAssertPath = false;


    /**
     * load_url_idx starts at -1 and is only read and written through this pair of accessors.
     */
    public void set_load_url_idx(int load_url_idx) {
        this.load_url_idx = load_url_idx;
    }

    public int get_load_url_idx() {
        return load_url_idx;
    }


    /**
     * Receives the download percentage after each buffer written, only while reportProgress is on.
     */
    interface FileSizeListener {
        //返回文件的大小并更新进度条
        public void onSizeRateChanged(int sizeRate);
    }

    FileSizeListener mOnFileSizeListener;

    /**
     * Takes effect only for instances constructed after the call, since the constructor reads it
     * once.
     */
    public static void setDebugRootPath(String path) {
        debug_root_path = path;
    }

    /**
     * Sums the lengths of all regular files below f by recursing into subdirectories; f must be a
     * directory that can be listed.
     */
    public long getFileSize(File f) throws Exception
    {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++)
        {
            size = size + (flist[i].isDirectory()?getFileSize(flist[i]):flist[i].length());
        }
        return size;
    }

    /**
     * Set by downloadFileTo on any HTTP 404, which ends the retry loop in updateWithProgress; that
     * loop clears it again when it finishes.
     */
    boolean skip_update_retry_since_404 = false;

    // 解压时每写入一块后的延时（毫秒）
    int unzip_sleep_ms = 100;


    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void setOnFileSzieLisener(FileSizeListener listener)
    {
        mOnFileSizeListener = listener;
    }
    /**
     * Copies url into save_to and returns true only after the whole stream was written. Android
     * asset URLs are opened through the AssetManager, and any other URL is fetched with a GET that
     * writes only on HTTP 200. A non-200 code, or any exception, returns false, leaving whatever
     * was partly written in save_to.
     */
    public boolean downloadFileTo(String url, String save_to) {

        log("download " + url + "\t\t save to " + save_to);
        InputStream is = null;
        FileOutputStream fos = null;

        log("url>>>>>>>>>>>>>>>>xxxxx" + url);

        // lastUpdateTime is refreshed around every blocking step so getIdleTime and getUpdateTime
        // measure time since the last real progress.
        lastUpdateTime = System.currentTimeMillis();
        try {

            if(url.startsWith("file:///android_asset/")) {
                String filename = url.substring("file:///android_asset/".length()).replaceFirst("\\?.*", "");
                is = context.getAssets().open(filename);
            } else {
                URL _url = new URL(url);

                log("before connect " + url);
                HttpURLConnection conn = (HttpURLConnection)_url.openConnection();
                // For HTTPS a new SSLContext is built with null key and trust managers, which JSSE
                // replaces by its defaults, and set as the connection's socket factory.
                if (conn instanceof HttpsURLConnection) {
                    log("check ssl: connect is https " + url);
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(null, null, new SecureRandom());
                    ((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
                }
                // Connect waits at most 15 s and each read at most 30 s; either timeout throws an
                // IOException and ends in false.
                conn.setConnectTimeout(15000);//here is server connect timeout
                conn.setReadTimeout(30000);//here is stream read timeout
                conn.setRequestMethod("GET");
                log("prepare send ...  ... ");
                lastUpdateTime = System.currentTimeMillis();
                // getResponseCode sends the request and blocks until the status line arrives,
                // hence the timestamps on both sides.
                int code = conn.getResponseCode();
                lastUpdateTime = System.currentTimeMillis();

                log("get response code is: " + code);
                if (code == HttpURLConnection.HTTP_OK) {
                    // Content length is -1 when the server sends none, which keeps the percentage
                    // at 0 for the whole download.
                    size = conn.getContentLength();
                    is = conn.getInputStream();
                    // Records only the bytes readable without blocking at this moment; it is
                    // logged and exposed, not used for progress.
                    aviable = is.available();
                    log("aviable <<<<<<<<<>>>>>>>"+aviable + ">>>>>>>>>>>>>>>" + size);
                } else {
                    // 配置文件获取失败
                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                        // 当前 apps 无 配置文件，不再重试 !
                        skip_update_retry_since_404 = true;
                        log("get 404 for config url, skip retry ");
                    }
                    is = null;
                }
            }
            log("get inputStream :  " + is);
            // is is null after a non-200 response, so control skips the copy and returns false.
            if (is != null) {
                File file = new File(save_to);

                if (file.exists()) {
                    // 如果已经存在
                    file.delete();
                }

                // Reset for every download so the percentage of one file does not start from the
                // bytes of the previous one.
                hasRead = 0;

                fos = new FileOutputStream(file);
                // Published in the static download_total so other code can show the expected size.
                download_total = size;

                // Reads into the shared 100 KB instance buffer until end of stream; len is an
                // instance field, not a local.
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    if(reportProgress){
                        hasRead += len;
                        // Percentage of bytes read: size 200000 and hasRead 50000 give 25; once
                        // hasRead reaches size, or size is -1, the expression yields 0.
                        int rate = (int) (size > hasRead ? 100 * hasRead / size : 0);
                        log("has read:" + hasRead + " size:" + size + " index:" + index);
                        download_size = hasRead;
                        download_rate = rate;
                        if (this.mOnFileSizeListener != null) {
                            this.mOnFileSizeListener.onSizeRateChanged(rate);
                            update_rate = (int)(rate/1.1);
                            lastUpdateTime = System.currentTimeMillis();
                        }
                    }
                }
                lastUpdateTime = System.currentTimeMillis();
                log("Download Success!!!");
                // The finally block still closes both streams after this return; a failed close is
                // only printed.
                return true;
            }
            log("downloadFile Failed");
        } catch (IOException e) {
            log("downloadFileTo false IOException : " + e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException ne) {
            log("downloadFileTo false NoSuchAlgorithmException : " + ne.getLocalizedMessage());
        } catch (KeyManagementException ke) {
            log("downloadFileTo false KeyManagementException : " + ke.getLocalizedMessage());
        } catch (Exception e) {
            log("downloadFileTo false Exception : " + e.getLocalizedMessage());
        } finally {
            log("downloadFileTo finally!");
            try {
                if (is != null)
                    is.close();
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public long aviable;

    public boolean loadConfig(String configPath) {
        log("configPath ::::::::::::::::" + configPath);
        XmlPullParser parser = Xml.newPullParser();
        FileInputStream ips = null;
        try {
            ips = new FileInputStream(configPath);
            //设置输入  //设置编码格式
            parser.setInput(ips, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    if("string".equals(parser .getName())){
                        updateVersion = parser.getAttributeValue(null, "version");
                        updateUrl = parser.getAttributeValue(null, "url");
                        // No scheme separator means a relative reference, so it is resolved
                        // against the config's own URL.
                        if (updateUrl.indexOf("://") < 0) {
                            URL url = new URL(configUrl);
                            updateUrl = new URL(url, updateUrl).toString();
                        }
                        appName = parser.getAttributeValue(null, "name");
                        // Returns at the first match, so later "string" elements in the same
                        // document are never read.
                        return true;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(ips != null) {
                try {
                    ips.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Same parsing as loadConfig(String) but from a stream, resolving relative urls against
     * baseUrl instead of configUrl; the stream is closed in every case, so callers must not reuse
     * it.
     */
    public boolean loadConfig(InputStream in, String baseUrl) {
        log("loadConfig from input stream");
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    if("string".equals(parser .getName())){
                        updateVersion = parser.getAttributeValue(null, "version");
                        updateUrl = parser.getAttributeValue(null, "url");
                        if (updateUrl.indexOf("://") < 0) {
                            URL url = new URL(baseUrl);
                            updateUrl = new URL(url, updateUrl).toString();
                        }
                        appName = parser.getAttributeValue(null, "name");
                        return true;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Fetches the config into updateConfigPath, adding a "nocache" timestamp so each request has a
     * distinct URL. If the primary URL fails, the fallback localConfigUrl is tried when one was
     * given after "|". Success requires both a download and a parse that finds the "string"
     * element.
     */
    public boolean downloadConfig() {
        if (!downloadFileTo(configUrl + "?nocache=" + System.currentTimeMillis(), updateConfigPath)) {
            log("downloadFileTo , error for " + configUrl);
            if (localConfigUrl == null) {
                return false;
            }

            if (!downloadFileTo(localConfigUrl + "?nocache=" + System.currentTimeMillis(), updateConfigPath)) {
                return false;
            }
        }

        if (!loadConfig(updateConfigPath)) {
            return false;
        }
        log("download config sucess!");
        return true;
    }

    /**
     * Extracts a zip file into destDir, creating folders as needed. ZipInputStream walks the
     * entries while ZipFile supplies their data. Each entry is checked by checkEntryInside first;
     * a rejected entry throws, aborts the loop and returns false, leaving files already written in
     * place.
     */
    private boolean UnZipFileTo(String zipfile, String destDir) {
        log(zipfile + " UnZipFileTo "+ destDir);
        File f = new File(destDir);
        if (!f.exists()) {
            log("mkdirs " + destDir);
            f.mkdirs();
            log("mkdirs " + destDir);
        }

        File  zipFile = new File(zipfile);
        try (ZipFile zFile = new ZipFile(zipfile);
             ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry;
            String szName = "";
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                checkEntryInside(destDir, szName);
                String outName = destDir + "/" + szName;
                if(zipEntry.isDirectory()) {
                    log("mkdir - " + szName);
                    File tmp = new File(outName);
                    if ( !tmp.exists()) {
                        tmp.mkdirs();
                    }
                } else {
                    // Entry names use "/" as separator, so the text before the last "/" is the
                    // folder to create for a file entry.
                    String parentFolder = outName.substring(0, outName.lastIndexOf("/"));
                    File parentFile = new File(parentFolder);
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    File file=new File(outName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out=new FileOutputStream(file);
                    BufferedOutputStream bos=new BufferedOutputStream(out);
                    BufferedInputStream bis=new BufferedInputStream(zFile.getInputStream(zipEntry));
                    byte[] buffer = new byte[10*1024];
                    int len = bis.read(buffer);

                    while (len != -1) {
                        bos.write(buffer, 0, len);
                        // Pauses after every 10 KB block; at the default 100 ms a 1 MB file takes
                        // about 103 blocks, or roughly 10 s extra. updateWithProgress sets the
                        // pause to 0.
                        if(unzip_sleep_ms > 0)
                        {
                            try {
                                Thread.sleep(unzip_sleep_ms);
                            } catch(InterruptedException e) {
                            }
                        }

                        len = bis.read(buffer);
                    }
                    bis.close();
                    bos.close();
                    out.close();
                }
            }
            zFile.close();
            return true;
        } catch (FileNotFoundException e) {
            log("WaePackage FileNotFoundException>>>>>>>>>>>>>>" + e.getLocalizedMessage());

        } catch (IOException e) {
            log("WaePackage IOException " + e.getLocalizedMessage());

        }
        return false;
    }

    /**
     * Stream variant of the extraction that reads each entry's data straight from the
     * ZipInputStream, with the same entry check and per-block pause. closeEntry advances to the
     * next entry, and the stream is closed only when all entries succeed.
     */
    private boolean UnZipFileTo(InputStream in, String destDir) {
        log("UnZipFileTo " + destDir + " from inputstream");
        File f = new File(destDir);
        if (!f.exists()) {
            log("UnZipFileTo mkdirs : " + destDir);
            f.mkdirs();
            log("UnZipFileTo mkdirs : " + destDir);
        }

        try {
            ZipInputStream inZip = new ZipInputStream(in);
            ZipEntry zipEntry;
            String szName = "";
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                checkEntryInside(destDir, szName);
                String outName = destDir + "/" + szName;
                if(zipEntry.isDirectory()) {
                    log("mkdir - " + szName);
                    File tmp = new File(outName);
                    if ( !tmp.exists()) {
                        tmp.mkdirs();
                    }
                } else {
                    String parentFolder = outName.substring(0, outName.lastIndexOf("/"));
                    File parentFile = new File(parentFolder);
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    File file=new File(outName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out=new FileOutputStream(file);
                    BufferedOutputStream bos=new BufferedOutputStream(out);

                    byte[] buffer = new byte[10*1024];

                    int len = inZip.read(buffer);
                    while (len != -1) {
                        bos.write(buffer, 0, len);
                        if(unzip_sleep_ms > 0)
                        {
                            try {
                                Thread.sleep(unzip_sleep_ms);
                            } catch(InterruptedException e) {
                            }
                        }

                        len = inZip.read(buffer);
                    }
                    bos.close();
                    out.close();

                }
                inZip.closeEntry();
            }
            inZip.close();
            return true;
        } catch (FileNotFoundException e) {
            log("WaePackage FileNotFoundException>>>>>>>>>>>>>>" + e.getLocalizedMessage());

        } catch (IOException e) {
            log("WaePackage IOException" + e.getLocalizedMessage());

        }
        return false;
    }

    /**
     * Canonical paths resolve "..", so with destDir "/d/1" the entry "../x" becomes "/d/x" and
     * throws. The appended separator keeps a sibling such as "/d/10" from passing the prefix test.
     */
    private static void checkEntryInside(String destDir, String entryName) throws IOException {
        File base = new File(destDir).getCanonicalFile();
        File target = new File(destDir + "/" + entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("zip entry outside target folder: " + entryName);
        }
    }

    /**
     * Downloads the package zip to updatePackagePath and extracts it into rootPath/updateVersion.
     * The zip file is deleted on every outcome. The empty version and URL checks run only when the
     * versions differ or none is installed.
     */
    public boolean downloadPackage() {
        if (currentVersion.equals("") || !currentVersion.equals(updateVersion)) {
            if (updateVersion.equals("")) {
                log("update version is empty!");
                return false;
            }

            if (updateUrl.equals("")) {
                log("update url is empty!");
                return false;
            }
        }

        File f = new File(updatePackagePath);
        if (f.exists()) {
            f.delete();
        }
        // Turns on progress reporting for this and every later download by this instance,
        // including later config downloads.
        reportProgress = true;

        if (!downloadFileTo(updateUrl + "?nocache=" + System.currentTimeMillis(), updatePackagePath)) {
            log("download file failed: " + updateUrl);
            if (f.exists()) {
                f.delete();
            }
            return false;
        }

        if (!UnZipFileTo(updatePackagePath, rootPath + "/" + updateVersion)) {
            log("unzip file failed: " + updateUrl);
            if (f.exists()) {
                f.delete();
            }
            return false;
        }
        if (f.exists()) {
            f.delete();
        }

        return true;
    }

    /**
     * Deletes every subdirectory of rootPath except those named currentVersion and updateVersion;
     * plain files such as version, name and update_config.xml stay. doUpdating calls it before
     * currentVersion changes, so both old and new folders survive.
     */
    void deleteUselessRes() {
        File root = new File(rootPath);
        File[] files = root.listFiles();
        if (files == null) {
            log(" deleteUselessRes listFiles is null ");
        } else {
            log(" deleteUselessRes ");
        }
        if (files != null)
        for (File file : files) {
            if (file.isDirectory()) {
                if (file.getName().equals(currentVersion) || file.getName().equals(updateVersion)) {
                    continue;
                }

                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //  检测本地的更新包是否存在，如果存在，则解压之
    public boolean updateByLocal() {
        URI uri = null;
        String zipPath;
        try {
            uri = new URI(configUrl);
            if (useHostPortOnAssertPath) {
                if(uri.getPort() > 0) {
                    zipPath = "apps" + uri.getPath();
                } else {
                    if (configUrl.indexOf("https://") >= 0) {
                        zipPath = "apps" + uri.getPath();
                    } else {
                        zipPath = "apps" + uri.getPath();
                    }
                }
            } else {
                String zipName = uri.getPath();
                if (zipName.startsWith("/")) {
                    zipPath = ("apps" + zipName);
                } else {
                    zipPath = ("apps" + "/" + zipName);
                }
            }
        } catch (URISyntaxException e) {
            log("e>>>>>>>>>: " + e.getLocalizedMessage());
            return false;
        }
        log("local zip file name in assert : " + zipPath + " for " + configUrl);
        // Local variable that shadows the field of the same name; it serves only as the base for
        // relative urls in the bundled config.
        String localConfigUrl = "file:///" + zipPath;
        String localZipFileUrl;
        //判断本地Asset中是否存在对应的更新包，如果存在，则解压
        try {
            InputStream ips = context.getResources().getAssets().open(zipPath);
            log("open local zip conifg name in assert : " + zipPath + " get " + ips);
            if (ips == null) {
                return false;
            }
            boolean ret = loadConfig(ips, localConfigUrl);
            log("write local config " + zipPath + " get result: " + ret);
            if(!ret) {
                return false;
            }
            localZipFileUrl = updateUrl.substring("file:///".length());
            log("local config file name in assert : version " + updateVersion + " ,data " + localZipFileUrl);
        } catch (IOException e) {
            log("IOException >>>>>>>>>: " + e.getLocalizedMessage());
            return false;
        }
        try {
            InputStream ips = context.getResources().getAssets().open(localZipFileUrl);
            if (ips == null) {
                return false;
            }
            // The static DESTDIR is set before extraction and keeps this value even if extraction
            // fails.
            WaeApplication.DESTDIR = rootPath + "/" + updateVersion;
            log("updateByLocal    WaeApplication.DESTDIR: " + WaeApplication.DESTDIR);
            if (!UnZipFileTo(ips, WaeApplication.DESTDIR)) {
                return false;
            }
            //更新version文件
            try {
                // The version file is written only after a complete extraction; a failed write is
                // logged, and true is still returned.
                FileUtils.write(new File(currentVersionPath), updateVersion);
                currentVersion = updateVersion;
            } catch (IOException e) {
                log("e>>>>>>>>>: " + e.getLocalizedMessage());
            }
            return true;

        } catch (IOException e) {
            log("e>>>>>>>>>: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * configFilePath may hold "remoteUrl|fallbackUrl"; a "|" at position 0 or none leaves the
     * whole string as configUrl. The key from MD5Util.getMD5Str of "package:configUrl" names the
     * root folder, so each config URL gets its own root. Debug path, internal storage or the home
     * folder is chosen as the base. The installed version and name are read back from their files.
     */
    public WaePackage(Context context,String configFilePath,String load_url) {
        lastUrl = load_url;

        this.context = context;
        String packageName = context.getApplicationContext().getPackageName();
        String tvaconfig = configFilePath;
        int pos = tvaconfig.indexOf("|");
        log("configure url end pos = " + pos);
        if (pos > 0) {
            this.configUrl = tvaconfig.substring(0, pos);
            String localUrl = tvaconfig.substring(pos + 1);
            log("lu" + localUrl);
            this.localConfigUrl = localUrl;
            log("tva_config=" + configUrl + ",local_config=" + this.localConfigUrl);
        } else {
            configUrl = tvaconfig;
        }
        this.log("configUrl" + configUrl);
        FileOperateUtil.getFileOperateUtil(context);
        this.log("waepack: configUrl >>>" + configUrl);
        String key = MD5Util.getMD5Str(packageName+":"+configUrl);

        if (debug_root_path == null)
        {
            File dir_root = context.getDir(context.getPackageName(), Context.MODE_PRIVATE);

            // Internal home uses the full key under the app's private folder; otherwise the home
            // folder gets the first 8 characters of the key and is created if missing.
            if (WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL) {
                targetPath = dir_root.getAbsolutePath() + "/assets" + "/tva_" + key;
            } else {
                targetPath = WaeSettings.s().getTVAHOME(context) + "/tva_" + key.substring(0,8);
                File tvahome = new File(targetPath);
                if (!tvahome.isDirectory()) {
                    tvahome.mkdirs();
                }
            }

            rootPath = targetPath;
        } else {
            rootPath = debug_root_path + "/" + key.substring(0, 5);

        }


        this.log("waepack: rootpath >>>" + rootPath);
        File f = new File(rootPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        currentVersionPath = rootPath + "/version";
        appNamePath = rootPath + "/name";
        updateConfigPath = rootPath + "/update_config.xml";
        updatePackagePath = rootPath + "/wae_update.zip";

        try {
             // Whitespace is stripped from the version file; a missing file leaves currentVersion
             // as "", which makes doUpdating try the bundled assets.
             currentVersion = IOUtils.toString(new FileInputStream(currentVersionPath)).replaceAll("\\s+","");
            // A recorded version whose folder is gone is treated as not installed, so the next
            // update installs again instead of pointing at nothing.
            if("".equals(currentVersion) || new File(rootPath + "/" + currentVersion).exists() == false ) {
                currentVersion = "";
            }
        } catch (IOException e) {

        }

        try{
            log("oepn for appName" + appNamePath);
            // A missing name file keeps appName as "".
            appName = IOUtils.toString(new FileInputStream(appNamePath)).replaceAll("\\s+","");
            log("appName" + appName);
        } catch (IOException e){

        }

        log("package version is: " + currentVersion);
    }

    Context context;
    String configUrl;
    String localConfigUrl;
    String appName = "";
    String currentVersion = "";
    String updateVersion = "";
    String updateUrl = "";
    String targetPath;
    String rootPath;
    String currentVersionPath;
    String appNamePath;
    String updateConfigPath;
    String updatePackagePath;
    int load_url_idx = -1;
    private boolean flag = true;
    /**
     * Starts at 1 and is replaced by the content length of each HTTP 200 response; asset downloads
     * keep the previous value.
     */
    private long size = 1;            //总大小
    private long hasRead = 0;                //已经下载的大小
    private int len = 0;
    /**
     * One 100 KB buffer shared by all downloads of this instance.
     */
    private byte[] buffer = new byte[100*1024];
    /**
     * Only logged during downloads.
     */
    private int index = 0;           //更新进度
    /**
     * Set by doUpdating and doFirstUpdateByLocal when the bundled assets provided the package.
     */
    public boolean isUpdateByLocal = false;      //是否使用本地升级
    private boolean updateHasCanceled = false;

    /**
     * Writes to logcat under tag "WaePackage" only while WaeWebChromeClient.isOutputConsoleMessage
     * is true.
     */
    public static void log(String log) {
        if(!WaeWebChromeClient.isOutputConsoleMessage){
            return;
        }
        Log.d("WaePackage", log);
    }

    /**
     * True while any instance runs update_pkg for exactly this config URL string.
     */
    public static boolean isDownloading(String url) {
        log("isDownloading check key : " + url + " : " + urlPak.containsKey(url));
        if(urlPak.containsKey(url)) {
            return true;
        }
        return false;
    }

    /**
     * Cleared at the start of doUpdating and set on its failure paths.
     */
    public static String errorMessage  = null;
    /**
     * Posted to the UI handler after the retries of updateWithProgress all fail while a version is
     * installed.
     */
    public static Runnable downloadFailRunnable = null;
    /**
     * Run on the worker thread after every failed attempt inside the retry loop, before its 3 s
     * sleep.
     */
    public static Runnable downloadFailRunnableFast = null;
    /**
     * Preferred over downloadFailRunnable after the final failure when no version is installed
     * yet.
     */
    public static Runnable initFailRunnable = null;

    public static String errorUrlString = "";

    public static void setErrorUrl(String url) {
        errorUrlString = url;
    }
    public static void setDownloadFailRunnable(Runnable target) {
        downloadFailRunnable = target;
    }

    public static void setDownloadFailRunnableFast(Runnable target) {
        downloadFailRunnableFast = target;
    }

    public static void setInitFailRunnable(Runnable target) {
        initFailRunnable = target;
    }

    /**
     * The instance whose updateWithProgress started last; a retry loop that sees another instance
     * here stops. Success clears it and failure leaves it set.
     */
    static WaePackage currentUpdateing = null;

    public static View.OnKeyListener updateKeyListener = null;

    /**
     * downloadFailMsg1 is only logged when a retry loop is superseded; downloadFailMsg2 is shown
     * as a toast with the attempt number.
     */
    public static String downloadFailMsg1 = "Download Stopped , Another Process is Downloading!";
    public static String downloadFailMsg2 = "Download Failed and Retry! ";
    public static String downloadFailMsg3 = "Download Failed！";

    /**
     * Last moment any download or update step made progress; getUpdateTime and getIdleTime measure
     * from it.
     */
    public static long lastUpdateTime = 0;

    /**
     * -1 means no download has published a size yet.
     */
    public static long download_total = -1;
    public static long download_size = -1;
    public static int download_rate = 0;

    public void setOnLoadUrlFinish(onloadurlfinish fun) {
        monloadurlfinish = fun;
    }

    /**
     * Milliseconds since lastUpdateTime; the first call, while it is 0, stamps it and returns 0.
     * The int cast holds up to about 24 days.
     */
    public static int getUpdateTime() {

        int timeMs = 0;
        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();
            timeMs = 0;
        } else {
            timeMs = (int)(System.currentTimeMillis() - lastUpdateTime);
        }
        return timeMs;
    }

    /**
     * Computes the same value as getUpdateTime, with the same first-call stamping.
     */
    public static int getIdleTime() {
        int timeMs = 0;
        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();
            timeMs = 0;
        } else {
            timeMs = (int)(System.currentTimeMillis() - lastUpdateTime);
        }
        return timeMs;
    }

    /**
     * The single progress dialog on screen; a new updateWithProgress dismisses the previous one
     * before showing its own.
     */
    static CircleProgressDialog mpDialog = null;

    /**
     * Shows a progress dialog, then runs update_pkg on a new thread and retries failures. UI work
     * (progress, toasts, failure runnables, onFinishCallBack) is posted through uiHandler. Must be
     * called on the UI thread, since it builds and shows the dialog directly.
     */
    public void updateWithProgress(Context context, final Handler uiHandler, final Runnable onFinishCallBack)
    {
        log("updateWithProgress ... ");

        setUpdateHasCanceled(false);
        lastUpdateTime = System.currentTimeMillis();

        final WaePackage self = this;

        //弹出自定义对话框
        if (mpDialog != null) {
            log("found old dialog ....");
            try {
                if (mpDialog != null)
                    mpDialog.Dismiss();

            } catch (Exception e) {
                log("dialog dismiss error! : " + e.getLocalizedMessage());
            }
            mpDialog = null;
        }
        final CircleProgressDialog cpdialog = new CircleProgressDialog(context);
        mpDialog = cpdialog;
        cpdialog.setProgress(0);

        if (updateKeyListener != null) {
            cpdialog.setKeyListener(updateKeyListener);
        }

        // Progress is scaled by 1.1 before display, so a rate of 99 shows as 90.
        this.setOnFileSzieLisener(new WaePackage.FileSizeListener()
        {

            @Override
            public void onSizeRateChanged(int rate)
            {
                uiHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        cpdialog.setProgress(((int)(rate/1.1)));
                    }
                });

            }
        });
        if (!WaeSettings.s().hideTvaUpdateProgress) {
            cpdialog.Show();
        }

        lastUpdateTime = System.currentTimeMillis();
        currentUpdateing = this;

        new Thread(new Runnable()
        {
            public void run()
            {
                // 更新期间解压不延时
                int sleep_tmp = self.unzip_sleep_ms;
                // The unzip pause is set to 0 for this update and restored after the loop.
                self.unzip_sleep_ms = 0;
                int r = self.update_pkg();
                int try_c = 0;

                // Retries only plain failures: with UPDATE_MAX_TRIES 5, at most 5 more calls
                // follow the first, and a 404 ends the loop at once.
                while (!self.skip_update_retry_since_404 && (r == UPDATE_FAIL) && try_c++ < UPDATE_MAX_TRIES ) {
                    final int tries = try_c;
                    log("WaePackage update_pkg:  " + r + " downloadFailRunnableFast: " + downloadFailRunnableFast);
                    if (r == UPDATE_FAIL && downloadFailRunnableFast != null) {
                        log("WaePackage waepackage download file failed and run downloadFailRunnableFast ");
                        downloadFailRunnableFast.run();
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    if (currentUpdateing != self) {
                        // 已经启动其他的 wae pak 更新流程 ！ 停止本次更新 !
                        log ("wae_pak " + downloadFailMsg1);
                        break;
                    } else if (tries > 2) {

                        // 多次更新失败时 ， 提示
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyToast.makeText(context, downloadFailMsg2+" [ " + tries + " ]", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    r = self.update_pkg();
                }
                // Resetting the 404 flag lets a later update retry again.
                self.skip_update_retry_since_404 = false;
                self.unzip_sleep_ms = sleep_tmp;

                log ("update res: " + (r==UPDATE_FAIL?"failed":"sucess"));
                // Dismisses only if this dialog is still the shared one and showing; otherwise it
                // was closed or replaced elsewhere.
                if (cpdialog.isShowing() && mpDialog == cpdialog) {
                    log("cancel dialog!!!!");
                    try {
                        cpdialog.Dismiss();
                    } catch (Exception e) {
                        log("process dialog dismiss error: " + e.getLocalizedMessage());
                    }
                    mpDialog = null;
                } else {
                    log ("dialog has canceled, so skip toast and reload!");
                }

                if (UPDATE_FAIL == r) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // No installed version means the app never loaded, so the
                                // init-failure runnable wins when set.
                                if (currentVersion == "" && initFailRunnable != null) {
                                    initFailRunnable.run();
                                } else if (downloadFailRunnable != null) {
                                    log("WaePackage  waepackage download file , in TvLauncher ");
                                    downloadFailRunnable.run();
                                }
                            }
                        });
                    }
                } else {
                    currentUpdateing = null;
                }

                log("call callback! " + uiHandler + " : " + onFinishCallBack);
                // The finish callback is posted after success and failure alike, once both it and
                // the handler exist.
                if (uiHandler == null || onFinishCallBack == null) {
                    return;
                }

                log("try call callback to reload page!");
                // ! 所有异步更新任务完成后，对应用重新加载.
                uiHandler.post(onFinishCallBack);
            }
        }).start();
    }

    /**
     * Runs one update_pkg on WaeApplication.execute without a dialog or retries; only
     * UPDATE_NETWORK posts updateOver, and an exception from execute is ignored.
     */
    public void updateOnBg(final Handler uiHandler, final Runnable updateOver) {
        final WaePackage self = this;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                self.log("updateOnBg , start updating ... ");
                int res = self.update_pkg();
                self.log("updateOnBg , start update return " + res);
                if (res == UPDATE_FAIL) {
                    // 更新失败
                    return;
                }

                if (res == UPDATE_NETWORK) {
                    if (updateOver != null && uiHandler != null) {
                        uiHandler.post(updateOver);
                    }
                }
              // UPDATE_SAME : do noting !

            }
        };
        try {
            WaeApplication.execute(task);
        } catch (Exception e) {
        }
    }

    /**
     * Marks configUrl as busy in urlPak for the whole doUpdating call so isDownloading reports it;
     * returns the UPDATE_ code of doUpdating.
     */
    public int update_pkg() {
        lastUpdateTime = System.currentTimeMillis();

        log(" updating ..." + configUrl);

        urlPak.put(configUrl, "");

        int res = doUpdating();

        urlPak.remove(configUrl);

        log (" remove config in update() for " + configUrl);

        return res;
    }

    /**
     * Installs from the bundled assets only when no version is recorded; returns true only if that
     * install succeeded.
     */
    public boolean doFirstUpdateByLocal() {
        if (currentVersion == null || currentVersion.equals("")) {
            log("currentVersion is empty ");
            if (updateByLocal()) {
                isUpdateByLocal = true;
                return true;
            }
        }
        return false;
    }

    //检查是否需要更新
    public boolean needUpdate()
    {
        // No installed version answers true at once without network access. Otherwise the config
        // is downloaded, which overwrites updateVersion, updateUrl and appName. Unlike doUpdating,
        // no numeric version check is made.
        if ((currentVersion == null || currentVersion.equals("") ))
            return true;


        if (!downloadConfig()) {
            return false;
        }

        if (updateVersion.equals("")) {
            return false;
        }

        if (updateVersion.equals(currentVersion)) {
            return false;
        }

        if (updateUrl.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Steps in order: assets install when nothing is installed, config download, version checks,
     * package download and extraction, removal of other version folders, and finally the version
     * and name files. The result is one of the UPDATE_ codes.
     */
    public int doUpdating() {

        errorMessage = null;

        log("wae pak update ...");

        if (currentVersion == null || currentVersion.equals("") ) {
            log("currentVersion is empty, try upload in local ... ");
            if (updateByLocal()) {
                isUpdateByLocal = true;
                return UPDATE_LOCAL;
            }
        }

        lastUpdateTime = System.currentTimeMillis();
        log("wae pak download config  ...");
        if (!downloadConfig()) {
            log(" false == downloadConfig()");
            errorMessage = "Fail to download config";
            return UPDATE_FAIL;
        }
        lastUpdateTime = System.currentTimeMillis();
        log("update version is " + updateVersion + " : " + currentVersion);
        if (updateVersion.equals("")) {
            log("update version is empty!");
            errorMessage = "Config Error, update version is empty!";
            return UPDATE_FAIL;
        }

        if (updateVersion.equals(currentVersion)) {
            log("update version is same!");
            return UPDATE_SAME;
        }

        // 不能把网络上较旧的版本覆盖较新的本地版本 。
        try {
            long updateVer = Long.parseLong(updateVersion);
            long currentVer = Long.parseLong(currentVersion);
            if (updateVer <= currentVer) {
                log("update version is smaller!");
                return UPDATE_SAME;
            }
        } catch(Exception e) {

        }

        if (updateUrl.equals("")) {
            log("update url is empty!");
            errorMessage = "Config Error, update url is empty!";
            return UPDATE_FAIL;
        }
        lastUpdateTime = System.currentTimeMillis();
        if (!downloadPackage()) {
            errorMessage = "Config Error, download package error!";
            return UPDATE_FAIL;
        }

        // Runs before currentVersion changes, so the previous and the new version folders are both
        // kept.
        deleteUselessRes();

        try {
            // Written after extraction so the version file never names a folder that is not fully
            // unpacked.
            FileUtils.write(new File(currentVersionPath), updateVersion);
            currentVersion = updateVersion;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileUtils.write(new File(appNamePath), appName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return UPDATE_NETWORK;
    }

    /**
     * Empty when nothing is installed; otherwise the folder holding the unpacked files of the
     * current version.
     */
    public String getCurrentPath() {
        if (currentVersion.equals("")) {
            return "";
        }
        return rootPath + "/" + currentVersion;
    }

    public boolean isUpdateHasCanceled() {
        return updateHasCanceled;
    }

    public void setUpdateHasCanceled(boolean updateHasCanceled) {
        this.updateHasCanceled = updateHasCanceled;
    }

    /**
     * Off until downloadPackage turns it on; while off, downloads publish no progress.
     */
    private boolean reportProgress = false;       //默认不进行更新进度
}
