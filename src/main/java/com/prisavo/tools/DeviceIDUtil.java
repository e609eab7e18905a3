/*
 * Builds a device id by trying sources in the order of a static list, stopping at the first source
 * that yields an id. That id is stored in DataCacher for later calls. tagged normalises and checks
 * each MAC from MacGetterUtil before use. When every source fails, the fixed value "N" is
 * returned.
 */
package com.prisavo.tools;

import android.content.Context;
import android.util.Log;

import com.prisavo.tools.net.MacGetterUtil;

import java.util.Arrays;

/**
 * The device id the licence lines are matched against: one tag character ('L' wired MAC, 'W' wifi
 * MAC) followed by the MAC in lower-case hex without separators, e.g. "L001122aabbcc".
 */
public class DeviceIDUtil {
    private static final String TAG = "DeviceIDUtil";

    /**
     * Sources tried in this order: "cache" (the id found before, kept by DataCacher), "lan" (wired
     * MAC from MacGetterUtil.getMacInSocket), "wlan" (wifi MAC). Static, so setDeivceIDType reaches
     * every later instance.
     */
    public static String[] deviceid_order = {"cache", "lan", "wlan"};

    private final Context context;

    public DeviceIDUtil(Context context) {
        this.context = context;
    }

    /** Sets the source order, items separated by commas, e.g. "cache,lan,wlan". */
    public void setDeivceIDType(String types) {
        // Example: " cache , lan,wlan " becomes ["cache", "lan", "wlan"]. Names other than the
        // three known ones are skipped, and an empty string leaves no usable source, so
        // getDeviceID returns "N".
        deviceid_order = types.trim().split("\\s*,\\s*");
    }

    /** Returns the id from the first source that has one, or "N" (no MAC) when none has. */
    public String getDeviceID() {
        DataCacher cacher = DataCacher.getDataCacher(context);
        for (String type : deviceid_order) {
            String id = null;
            if ("cache".equals(type)) {
                id = cacher.deviceID;
            } else if ("lan".equals(type)) {
                id = tagged('L', MacGetterUtil.getMacInSocket(context));
            } else if ("wlan".equals(type)) {
                id = tagged('W', MacGetterUtil.getWifiMac(context));
            }
            if (id != null) {
                // Remembered, so a later call with "cache" first returns it without reading any
                // MAC.
                cacher.deviceID = id;
                return id;
            }
        }
        Log.w(TAG, "no device id from " + Arrays.toString(deviceid_order));
        return "N";
    }

    private static String tagged(char tag, String mac) {
        if (mac == null) {
            return null;
        }
        // "00:11:22:AA:BB:CC" becomes "001122aabbcc", then "L001122aabbcc" for a wired MAC.
        // Anything other than exactly 12 hex digits, once colons and dashes are removed, gives
        // null.
        String hex = mac.trim().replaceAll("[:-]", "").toLowerCase();
        // 02:00:00:00:00:00 is what Android 6+ reports in place of every wifi MAC: no device's id.
        return hex.matches("[0-9a-f]{12}") && !hex.equals("020000000000") ? tag + hex : null;
    }
}
