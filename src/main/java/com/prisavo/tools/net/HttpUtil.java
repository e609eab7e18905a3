/*
 * Fetches a URL with a GET and returns the response body as a String, or null on any malformed
 * URL, protocol or I/O failure.
 */
package com.prisavo.tools.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class HttpUtil {
    /**
     * Each timeout is 10 s, and IOUtils.toString without a charset decodes with the platform
     * default. getInputStream throws for error statuses such as 404, so those also yield null.
     */
    public static String get(String suburl) {
        InputStream is = null;
        try {
            URL url = new URL(suburl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.connect();
            is = connection.getInputStream();
            return IOUtils.toString(is);
        } catch (MalformedURLException e) {
        } catch (ProtocolException e) {
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
