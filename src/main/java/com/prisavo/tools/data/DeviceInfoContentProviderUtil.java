/*
 * Wraps a GlobalDeviceInfoDAO behind a lazily created singleton so callers can read, write, delete
 * and wipe device status entries keyed by name. Every data method first checks that the DAO is
 * still set, because close() clears it, and falls back to null or 0 with a log line. The three
 * setters write fixed keys through the single-entry putString. The write, delete and clear methods
 * are synchronized on the instance.
 */
package com.prisavo.tools.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;

import java.util.List;

/**
 * <br> 类描述:  记录设备信息
 */
public class DeviceInfoContentProviderUtil {

    /**
     * Shared instance, created on the first getDeviceInfoContentProviderUtil call and cleared
     * again by close().
     */
    private static DeviceInfoContentProviderUtil mDeviceInfoContentProviderUtil;

    private GlobalDeviceInfoDAO globalDeviceInfoDAO = null;

    /**
     * The row count is read only to log a warning when the table is empty or holds more than 200
     * rows. In both cases the DAO stays assigned and the object remains usable.
     */
    private DeviceInfoContentProviderUtil(Context con) {

        // 初始化DAO
        globalDeviceInfoDAO = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(con);
        long count = globalDeviceInfoDAO.getCount();
        if (count <= 0) {
            Log.w("wae",
                    "in PropertyContentProviderUtil constructor find the data table is empty ");
            return;
        }
        if (count > 200) {
            Log.w("wae",
                    "in PropertyContentProviderUtil constructor find the data too much,exceed 200 lines");
            return;
        }

    }

    /**
     * Once an instance exists, the Context passed on later calls is ignored. After close(), the
     * next call builds a fresh instance and DAO.
     */
    public static DeviceInfoContentProviderUtil getDeviceInfoContentProviderUtil(
            Context con) {
        if (mDeviceInfoContentProviderUtil == null) {
            mDeviceInfoContentProviderUtil = new DeviceInfoContentProviderUtil(con);
        }

        return mDeviceInfoContentProviderUtil;
    }

    /**
     * Each setter stores detailInfo under its own fixed key and returns the saved row's Uri as
     * text, or null.
     */
    public String setTalmefenNetStatus(String detailInfo){
    	return putString("TALMEFEN_NET_STATUS_NAME", detailInfo);
    }
    public String setDeviceID(String detailInfo){
    	return putString("TALMEFEN_DEVICE_ID_NAME", detailInfo);
    }
    public String setRemoteControlStatus(String detailInfo){
    	return putString("TALMEFEN_REMOTE_CONTROL_STATUS_NAME",detailInfo);
    }
    /**
     * 
     * <br> 功能简述: 获取传入key对应的Value，以String形式返回
     * @param name
     * @return
     */
    public String getString(String name) {
        if (null == globalDeviceInfoDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
            return null;
        }

        // A null from find means no row has this name. The caller gets the same null as when the
        // DAO has been released, so the two cases cannot be told apart from the result.
        DeviceInfo dp = globalDeviceInfoDAO.find(name);
        if (null == dp) {
            Log.w("wae",
                    "PropertyContentProviderUtil getString() return DataParams is null! ");
            return null;
        }

        return dp.statusDetailInfo;
    }

    /**
     * 
     * <br> 功能简述:  将 infoStatus 和 detailInfo 存入 GlobalDeviceInfo
     * @param infoStatus 要存储的key
     * @param detailInfo 要存储的对应key的值
     * @return
     */
    public synchronized String putString(String infoStatus, String detailInfo) {
        if (null == globalDeviceInfoDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
            return null;
        }

        // The key and value are wrapped in a new DeviceInfo. The result is the Uri string from the
        // DAO's save, or null when save yields no Uri.
        Uri ret = globalDeviceInfoDAO.save(new DeviceInfo(infoStatus, detailInfo));

        if (null != ret) {
            return ret.toString();
        }
        return null;
    }

    /**
     * 
     * <br> 功能简述: 把 对应的key-->Value 存入 DeviceInfo
     * @param putStrings 
     * @return
     */
    public synchronized int putString(List<DeviceInfo> putStrings) {
        if (null == globalDeviceInfoDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
            return 0;
        }

        // Passes on whatever int the DAO's batch save returns. The only value decided here is 0,
        // returned when the DAO is gone.
        return globalDeviceInfoDAO.save(putStrings);
    }

    /**
     * 
     * <br> 功能简述: 将设备信息表中的 key对应value删除
     * @param name
     * @return
     */
    public synchronized int remove(String name) {
        if (null == globalDeviceInfoDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
            return 0;
        }
        return globalDeviceInfoDAO.delete(name);
    }

    /**
     * 
     * <br> 功能简述: 清空当前数据库
     * @return
     */
    public synchronized int clear() {
        if (null == globalDeviceInfoDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
            return 0;
        }
        return globalDeviceInfoDAO.deleteAll();
    }

    /**
     * 
     * <br> 功能简述: 调用环境下要主动关闭资源
     */
    public void close() {
        // Clearing both fields makes references held elsewhere return null or 0 from every data
        // method. The next getter call creates a new instance.
        globalDeviceInfoDAO = null;
        mDeviceInfoContentProviderUtil = null;
    }

}
