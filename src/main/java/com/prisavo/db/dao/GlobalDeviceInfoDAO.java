/*
 * Stores device facts, such as the device id and net status, under string keys. DeviceInfo objects
 * are mapped onto a KeyValueTable with key column "infoStatus" and value column
 * "statusDetailInfo". One DAO is kept per application context and handed out by
 * getGlobalDeviceInfoDAO; every other method is a direct, synchronous SQLite call on that table.
 * DataCacher uses it to keep the device id between runs.
 */
package com.prisavo.db.dao;

import android.content.Context;
import android.net.Uri;

import com.prisavo.db.domain.DeviceInfo;

import java.util.List;

/**
 * Table "GlobalDeviceInfo": infoStatus -> statusDetailInfo pairs (device id, net status, ...).
 */
public class GlobalDeviceInfoDAO {
    private static GlobalDeviceInfoDAO instance;
    private final KeyValueTable table;

    private GlobalDeviceInfoDAO(Context app) {
        table = new KeyValueTable(app, "GlobalDeviceInfo", "infoStatus", "statusDetailInfo");
    }

    /** One DAO per application; never null. */
    public static synchronized GlobalDeviceInfoDAO getGlobalDeviceInfoDAO(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the DAO, so the table helper always belongs to
        // the current context.
        if (instance == null || instance.table.context != app) {
            instance = new GlobalDeviceInfoDAO(app);
        }
        return instance;
    }

    /**
     * Returns the number of stored keys, which SQLite counts on each call.
     */
    public long getCount() {
        return table.count();
    }

    /** Returns the row of infoStatus, or null when there is none. */
    public DeviceInfo find(String infoStatus) {
        String detail = table.get(infoStatus);
        return detail == null ? null : new DeviceInfo(infoStatus, detail);
    }

    /** Saves (inserts or replaces) the row; returns its Uri, or null. */
    public Uri save(DeviceInfo info) {
        return table.put(info.infoStatus, info.statusDetailInfo);
    }

    /**
     * All rows go in one transaction, and the result counts only the rows SQLite accepted.
     */
    public int save(List<DeviceInfo> list) {
        String[][] pairs = new String[list.size()][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new String[]{list.get(i).infoStatus, list.get(i).statusDetailInfo};
        }
        return table.putAll(pairs);
    }

    /**
     * Removes 0 or 1 rows, since keys are unique.
     */
    public int delete(String infoStatus) {
        return table.delete(infoStatus);
    }

    public int deleteAll() {
        return table.deleteAll();
    }
}
