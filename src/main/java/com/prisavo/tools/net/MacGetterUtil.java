/*
 * Offers three ways to read a MAC address: running a bundled native executable and returning its
 * console output, asking the Wi-Fi service for the current connection's address, or a stub that
 * yields null.
 */
package com.prisavo.tools.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * 获取本机的MAC地址，放在此处处理完成之后，供主动调用
 */
public class MacGetterUtil {

    /**
     * 执行getmac可执行文件获取MAC地址
     */
    public static String getMacInSocket(Context context) {
        FileOperateUtil fileOperateUtil = FileOperateUtil.getFileOperateUtil(context);
        // The executable is expected under the native root path. If it is absent, it is copied out
        // of the assets and given mode 777 only then, so a copy already present keeps its existing
        // mode.
        File file = new File(fileOperateUtil.getRootNativePath() + "/" + "getmac");
        if (!file.exists()) {
            fileOperateUtil.moveSpecificAssetsFiles2Data(true, "native/getmac");
            if (!file.exists()) {
                String str = "file /assets/native/getmac isn't exist!";
                Log.e("mac", str);
                return null;
            } else {
                CommandExecutor.changeFilesMode(file, "777");
            }
        }
        try {
            // Returns the command's whole output as text, or null on I/O failure.
            return IOUtils.toString( CommandExecutor.getCommandConsoleWithBlock(file.getAbsolutePath()) );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取wifi的MAC地址
     */
    public static String getWifiMac(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);//获取wifi管理服务
        // Returns null when the Wi-Fi service has no connection info.
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null) {
            return null;
        }
        return info.getMacAddress();
    }

    /**
     * Always returns null.
     */
    public static String getAMac() {
        return null;
    }

}
