/*
 * Loads key/value settings from an XML properties stream into a caller's map, logging under tag
 * "wae" instead of throwing.
 */
package com.prisavo.tools.res;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class StringUtils {
    /**
     * Reads a Java properties XML file (e.g. assets/config.xml:
     * &lt;properties&gt;&lt;entry key="ZIP_URL_CONFIG"&gt;...&lt;/entry&gt;&lt;/properties&gt;) into map.
     * A file that cannot be read or parsed is logged and leaves map unchanged. Closes is.
     */
    public static void putAll(InputStream is, Map<String, String> map) {
        Properties properties = new Properties();
        try {
            // Malformed XML throws InvalidPropertiesFormatException, a subclass of IOException, so
            // it is caught here too.
            properties.loadFromXML(is);
        } catch (IOException e) {
            Log.e("wae", "config.xml can't be read: " + e);
            return;
        }
        for (String key : properties.stringPropertyNames()) {
            // Keys already in map are overwritten by the file's values.
            map.put(key, properties.getProperty(key));
        }
    }
}
