// Stand-in for Chilkat's commercial CkZip (com.chilkatsoft, a JNI zip library with a trial unlock).
// UnlockComponent always refuses, so the trial check stays in force; OpenZip/Unzip work on java.util.zip.
package com.chilkatsoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class CkZip {
    private String zipPath;
    private String lastError = "";

    /**
     * Always returns false, whatever the code. Chilkat's UnlockComponent accepts any string and
     * starts a trial.
     */
    public boolean UnlockComponent(String unlockCode) {
        lastError = "UnlockComponent: unlock code refused";
        return false;
    }

    public boolean OpenZip(String path) {
        try (ZipFile zf = new ZipFile(path)) {
            zipPath = path;
            return true;
        } catch (IOException e) {
            lastError = "OpenZip " + path + ": " + e;
            return false;
        }
    }

    /** Extracts the open zip into dir; returns the number of files written, or -1. */
    public int Unzip(String dir) {
        if (zipPath == null) {
            lastError = "Unzip: no zip open";
            return -1;
        }
        int count = 0;
        try (ZipFile zf = new ZipFile(zipPath)) {
            String root = new File(dir).getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue; // entry would land outside dir
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    IOUtils.copy(in, os);
                }
                count++;
            }
            return count;
        } catch (IOException e) {
            lastError = "Unzip " + zipPath + ": " + e;
            return -1;
        }
    }

    /**
     * Holds only the last failure's text, kept through later successful calls. Chilkat rewrites
     * LastErrorText on each call.
     */
    public String lastErrorText() {
        return lastError;
    }
}
