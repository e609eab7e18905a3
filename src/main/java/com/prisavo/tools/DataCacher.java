/*
 * Keeps the device id in a per-application singleton, so DeviceIDUtil can reuse it without reading
 * hardware. initCacheData must run before the first getDeviceID for the "cache" source to see the
 * stored id. saveCacheData must run after an id was found for that id to survive a restart. Both
 * go through GlobalDeviceInfoDAO.
 */
package com.prisavo.tools;

import android.content.Context;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;

/**
 * Data kept in memory during the run: loaded from flash at app start (initCacheData) and written back
 * by saveCacheData. It holds the device id DeviceIDUtil found (its "cache" source), stored in
 * GlobalDeviceInfo under the key DeviceInfoContentProviderUtil.setDeviceID uses.
 */
public class DataCacher {
    private static final String DEVICE_ID_NAME = "TALMEFEN_DEVICE_ID_NAME";
    private static DataCacher instance;
    private final Context context;
    /** The device id last found, or null. */
    volatile String deviceID;

    private DataCacher(Context app) {
        context = app;
    }

    /** One instance per application. */
    public static synchronized DataCacher getDataCacher(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a fresh instance with no id loaded.
        if (instance == null || instance.context != app) {
            instance = new DataCacher(app);
        }
        return instance;
    }

    public void initCacheData() {
        DeviceInfo info = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(context).find(DEVICE_ID_NAME);
        // A missing row leaves the id null, so the "cache" source is skipped.
        deviceID = info == null ? null : info.statusDetailInfo;
    }

    public void saveCacheData() {
        // Read once into a local, because another thread may change the field in the meantime.
        String id = deviceID;
        // A null id is not written, so a previously stored id stays.
        if (id != null) {
            GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(context).save(new DeviceInfo(DEVICE_ID_NAME, id));
        }
    }
}
