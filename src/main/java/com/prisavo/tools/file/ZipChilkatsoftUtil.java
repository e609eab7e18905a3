/*
 * Extracts a zip archive through the native Chilkat CkZip component. The File overload converts
 * its arguments to absolute paths. The String overload checks that the archive exists, unlocks the
 * component, opens the archive and extracts it, returning false at the first step that fails.
 */
package com.prisavo.tools.file;

import android.util.Log;

import com.chilkatsoft.CkZip;

import java.io.File;

public class ZipChilkatsoftUtil {

		private static final String TAG = "ZIP";

        static {
            // Runs once when the class loads. If the native library cannot be loaded, class
            // initialisation fails and no unzip call can run.
            System.loadLibrary("chilkatzip");
        }

        /**
         * 解压一个压缩文档 到指定位置
         * @param zipFile 压缩文件
         * @param outPath 解压目录
         * @return
         */
        public static boolean unzip(File zipFile, File outPath) {
            return unzip(zipFile.getAbsolutePath(), outPath.getAbsolutePath());
        }

        /**
         * 解压文件
         * @param zipFileString 压缩文件名
         * @param outPathString 解压路径
         * @return 解压是否成功 
         */
       
	public static boolean unzip(String zipFileString, String outPathString) {
            // A missing archive is reported on stderr and returns false before any native object
            // is created.
            if (!new File(zipFileString).exists()) {
                System.err.println("Zip File is't exists!");
                return false;
            }

            Log.d(TAG, " unzip start time: " + System.currentTimeMillis());

            CkZip zip = new CkZip();

            boolean success = zip.UnlockComponent("Anything for 30-day trial");
            if (success != true) {
                zip.lastErrorText();
                return success;
            }

            success = zip.OpenZip(zipFileString);
            if (success != true) {
                zip.lastErrorText();
                return success;
            }

            // A negative result from Unzip is treated as failure; any other value counts as
            // success.
            if (zip.Unzip(outPathString) < 0) {
                zip.lastErrorText();
                return false;
            }
            String str = "";
            str += "Success!\n";

            Log.d(TAG, "unzip end time:" + System.currentTimeMillis());

            // Logs a fixed success message after the end timestamp.
            Log.d(TAG, str);
            return true;
        }
}
