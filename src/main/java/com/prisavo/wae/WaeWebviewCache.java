/*
 * Stores fetched images as files named by the MD5 of their URL, all in one folder. supportCache
 * picks the qualifying URLs by extension, getCachedResponse serves a stored file, and
 * loadAndResponse downloads a file and then serves it. initWaeWebviewCache must run first:
 * getWaeWebviewCache returns null until then, and later init calls keep the first folder.
 */
package com.prisavo.wae;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.prisavo.tools.MD5Util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

/** The pages' image cache on disk: http(s) images are fetched once and then served from {@code <root>/webcache}. */
public class WaeWebviewCache {
    private static WaeWebviewCache cache = null;
    private final File dir;

    private WaeWebviewCache(String rootDir) {
        dir = new File(rootDir, "webcache");
        dir.mkdirs();
    }

    public static WaeWebviewCache getWaeWebviewCache() {
        return cache;
    }

    public static synchronized WaeWebviewCache initWaeWebviewCache(String rootDir) {
        if (cache == null) cache = new WaeWebviewCache(rootDir);
        return cache;
    }

    private static String mimeType(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        // The extension is lowercased, so photo.JPG still maps to image/jpeg; a URL without an
        // extension gives null and is never cached.
        return ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    public boolean supportCache(String url) {
        String mime = mimeType(url);
        return url.startsWith("http") && mime != null && mime.startsWith("image/");
    }

    private File file(String url) {
        return new File(dir, MD5Util.getMD5Str(url));
    }

    public WebResourceResponse getCachedResponse(String url) {
        File f = file(url);
        try {
            return f.isFile() ? new WebResourceResponse(mimeType(url), null, new FileInputStream(f)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public WebResourceResponse loadAndResponse(String url) {
        try {
            File f = file(url), tmp = new File(f.getPath() + ".tmp");
            // Downloads to a .tmp file with 10 s connect and 30 s read limits, so an unfinished
            // download never sits under the final name. Any failure returns null.
            FileUtils.copyURLToFile(new URL(url), tmp, 10000, 30000);
            tmp.renameTo(f);
            return getCachedResponse(url);
        } catch (Exception e) {
            return null;
        }
    }
}
