/*
 * Wraps silent APK install and uninstall, package lookups and a shell-command runner behind one
 * lazily created shared instance. The install and uninstall overloads that take no timeout pass
 * DefTimeout to the timed overloads, and those return whatever ApkInstallUtil returns. Package
 * queries go through PackageManager: one reads the package name out of an archive file, the other
 * checks whether a package name is installed. execCmdSafe starts a process from a split command
 * line, collects its merged output on a helper thread, and returns that text once both the process
 * and the reader have finished.
 */
package com.prisavo.market.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.prisavo.tools.ApkInstallUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ApkInstallerTools {

    private static final String TAG = "TalmefenMarketPlugin";
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static ApkInstallerTools _instance = null;
    /**
     * Public and not final, so a change here affects every later call to the two-argument install
     * and uninstall overloads.
     */
    public static long DefTimeout = 30;

    public static ApkInstallerTools getInstance() {
        if (_instance == null) {
            _instance = new ApkInstallerTools();
        }
        return _instance;
    }

    private ApkInstallerTools() {
    }

    /**
     * 静默安装
     *
     * @param context Context
     * @param apkFile file完整路径
     * @return 是否成功
     */
    public boolean InstallApkSilence(Context context, String apkFile) {
        Log.d("TAG","InstallApkSilence");
        // DefTimeout is read at call time, not captured once.
        return InstallApkSilence(context, apkFile, DefTimeout);
    }

    /**
     * 静默安装
     *
     * @param context     Context
     * @param apkFilePath file完整路径
     * @param Timeout     设置Install的超时时间，默认宽限30秒
     * @return 是否成功
     */
    @Deprecated
    public boolean InstallApkSilence(Context context, String apkFilePath, long Timeout) {
        Log.d("TAG","静默安装方法");
        // The boolean from ApkInstallUtil is returned unchanged.
        return ApkInstallUtil.installApkSilence(context,apkFilePath,Timeout,true);
    }

    /**
     * 静默卸载
     *
     * @param context     Context
     * @param packageName packageName
     * @return 是否成功
     */
    public boolean UnInstallApkSilence(Context context, String packageName) {
        // Uses DefTimeout as it stands at the moment of the call.
        return UnInstallApkSilence(context, packageName, DefTimeout);
    }

    /**
     * 静默卸载
     *
     * @param context     Context
     * @param packageName packageName
     * @param Timeout     设置卸载的超时时间，默认宽限30秒
     * @return 是否成功
     */
    @Deprecated
    public boolean UnInstallApkSilence(Context context, String packageName, long Timeout) {
        return ApkInstallUtil.uninstallApkSilence(context,packageName,Timeout);
    }


    /**
     * Returns "" when getPackageArchiveInfo cannot parse the file and gives null, so callers must
     * treat an empty string as "no package name".
     */
    public static String getPackageNamefromFile(Context ctx, String filePath) {
        PackageManager pm = ctx.getPackageManager(); // context为需要获取apk信息的Context
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.applicationInfo.packageName;
        } else {
            return "";
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so that
     * exception is mapped to false rather than passed on.
     */
    public boolean IsApkInstalledByPackageName(Context context, String packageName) {
        boolean isFound = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            isFound = packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            isFound = false;
        }
        return isFound;
    }

    private static int chmod_count = 0;

    @Deprecated
    public String chmod(String filename, String mask) {
        Log.v(TAG, "chmod called = " + (++chmod_count));
        return "";
    }

    @Deprecated
    public String execCmdSafe(String command) {

        String result = "";

        // Splits on each single space, so two spaces in a row yield an empty argument and quoted
        // arguments containing spaces are broken apart.
        ProcessBuilder processBuilder = new ProcessBuilder(command.split("[ ]"));
        processBuilder.directory(new File("/system/bin"));
        // The list's toString is logged with commas removed, e.g. [ls, -l] is logged as "[ls -l]".
        String commandStringForRecord = processBuilder.command().toString();
        commandStringForRecord = commandStringForRecord.replace(",", "");
        Log.v(TAG, "Exec command>>>" + commandStringForRecord);

        Process process = null;
        // Merges stderr into stdout so the single reader thread sees both streams and neither pipe
        // is left unread.
        processBuilder.redirectErrorStream(true);
        final StringBuilder sb = new StringBuilder();
        try {
            Log.d(TAG, ">>>>0");
            process = processBuilder.start();
            Log.d(TAG, ">>>>1");
            final Process p = process;
            // Drains output concurrently, so the child cannot block on a full pipe buffer while
            // this thread sits in waitFor.
            Thread tr = new Thread(new Runnable() {
                @Override
                public void run() {

                    StringBuilder sb2 = new StringBuilder();
                    InputStream is = p.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb2.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The shared builder is only appended after the whole stream is read; the join
                    // below makes that write visible before sb is read.
                    sb.append(sb2.toString());
                }
            });
            tr.start();


            // Waiting for the process and then joining the reader ensures result holds the
            // complete output, not a partial one.
            process.waitFor();
            tr.join();
            result = sb.toString();

            Log.v(TAG, "Finished process");
            process.destroy();
        } catch (Exception e) {
            Log.v(TAG, ">>>ERROR1");
            e.printStackTrace();
        }

        Log.v(TAG, "RESULT>>>" + result);

        return result;
    }

    public Bitmap getScreenshotBy(long displayID) {

        return null;
    }

    /**
     * Reads a process's output byte by byte on its own thread until end of stream or until
     * setOver(true) is seen; getResult holds the text only after run has finished.
     */
    static class WatchThread implements Runnable {

        private Process process;
        private boolean finished;
        private String result = "";

        public WatchThread(Process process) {
            this.process = process;
            this.finished = false;
        }

        public String getResult() {
            return result;
        }

        public void start() {
            new Thread(this).start();
        }

        public void run() {

            Log.v(TAG, "1.0.3");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream fis = null;
            try {

                // With no process, result keeps its initial empty string.
                if (process == null) {
                    return;
                }
                fis = process.getInputStream();

                int b = -1;

                // read byte by byte until end of stream or until stopped via setOver
                while (!finished) {
                    try {
                        b = fis.read();
                    } catch (Exception e) {
                        // A read failure is handled like end of stream, so whatever was collected
                        // so far becomes the result.
                        b = -1;
                    }
                    if (b == -1) {
                        break;
                    }
                    baos.write(b);
                }

            } catch (Exception e) {
                Log.v(TAG, "ERROR2");
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Bytes are decoded with the platform default charset.
            result = new String(baos.toByteArray());

        }

        public void setOver(boolean over) {
            finished = over;
        }
    }

}
