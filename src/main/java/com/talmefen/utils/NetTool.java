/*
 * Blocking HTTP GET helpers. getStreamFromUrl opens a connection with caching off and equal
 * connect and read timeouts, and returns the body stream only for status 200. For any other status
 * or an I/O error it returns null. getBitmapFromWeb and getStringFromUrl decode that stream and
 * close it. The timeout is a shared static value in seconds, changed by setTimeOut.
 */
package com.talmefen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class NetTool {
	private static final String TAG = NetTool.class.getName();
    /**
     * In seconds; converted to milliseconds per call, so the default 30 gives 30000 ms.
     */
    private static int TIME_OUT = 30 ;

    /**
     * 从指定url上下载bitmap
     *
     * @param url
     * @return
     */
    public static Bitmap getBitmapFromWeb(String url) {
        InputStream inputStream = getStreamFromUrl(url);
        
        if (inputStream != null) {
            try {
                BufferedInputStream bis = new BufferedInputStream(inputStream, 1024);
                // decodeStream returns null for data that is not a decodable image, so callers get
                // null for both fetch and decode failures.
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                return bitmap;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 从指定url上读取字符串
     *
     * @param url
     * @return
     */
    public static String getStringFromUrl(String url) {
        InputStream inputStream = getStreamFromUrl(url);
        if (inputStream != null) {
            try {
                // IOUtils.toString(InputStream) decodes with the platform default charset.
                String s = IOUtils.toString(inputStream);
                return s;
            } catch (IOException e) {
                return null;
            } finally {
                // Runs on both the success and failure paths, so the stream is closed either way.
                IOUtils.closeQuietly(inputStream);
            }
        }
        return null;
    }

    /**
     * 从指定url读取inputStream
     *
     * @param url
     * @return
     */
    public static InputStream getStreamFromUrl(String url) {
        HttpURLConnection conn = null;
        URL u;
        InputStream inputStream = null;
        try {
            u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setUseCaches(false) ;
            conn.setDefaultUseCaches(false);
            conn.setConnectTimeout(TIME_OUT * 1000);
            conn.setReadTimeout(TIME_OUT * 1000);
            conn.setRequestMethod("GET");
            // getResponseCode sends the request; any code other than 200, such as 204 or 404,
            // yields null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                return inputStream;
            } else {
                return null;
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        return null;
    }

    /**
     * 设置请求超时时间
     * @param timeout
     */
    public static void setTimeOut(int timeout) {
        // Static, so the change applies to all later calls from every caller, e.g. setTimeOut(5)
        // gives 5000 ms timeouts.
        NetTool.TIME_OUT = timeout;
    }
}
