/*
 * Uses the same singleton-over-DAO pattern as the device info helper, but is backed by
 * GlobalDataParamsDAO and DataParams name/value pairs, with no row-count check on creation. Reads
 * return the stored value or null. Writes, deletes and clears are synchronized and return the
 * DAO's Uri string or int result. They fall back to null or 0 once close() has cleared the DAO.
 */
package com.prisavo.tools.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;

import java.util.List;

public class PropertyContentProviderUtil {
    private static PropertyContentProviderUtil mPropertyContentProviderUtil;

    private GlobalDataParamsDAO globalDataParamsDAO = null;

    private PropertyContentProviderUtil(Context con) {

        // 初始化DAO
        globalDataParamsDAO = GlobalDataParamsDAO.getGlobalDataParamsDAO(con);

    }

    /**
     * The instance is created lazily without locking. While an instance exists, later Context
     * arguments are ignored.
     */
    public static PropertyContentProviderUtil getPropertyContentProviderUtil(
            Context con) {
        if (mPropertyContentProviderUtil == null) {
            mPropertyContentProviderUtil = new PropertyContentProviderUtil(con);
        }

        return mPropertyContentProviderUtil;
    }

    public String getString(String name) {
        if (null == globalDataParamsDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDataParamsDAO is null ");
            return null;
        }

        // A null here means no parameter with that name is stored. That null return is shared with
        // the released-DAO case above.
        DataParams dp = globalDataParamsDAO.find(name);
        if (null == dp) {
            Log.w("wae",
                    "PropertyContentProviderUtil getString() return DataParams is null! ");
            return null;
        }

        return dp.value;
    }

    public synchronized String putString(String name, String value) {
        if (null == globalDataParamsDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDataParamsDAO is null ");
            return null;
        }

        // Returns the saved row's Uri as text, or null when save yields no Uri.
        Uri ret = globalDataParamsDAO.save(new DataParams(name, value));

        if (null != ret) {
            return ret.toString();
        }
        return null;
    }

    public synchronized int putString(List<DataParams> putStrings) {
        if (null == globalDataParamsDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDataParamsDAO is null ");
            return 0;
        }

        // Returns the DAO's batch-save int unchanged, or 0 when the DAO has been cleared.
        return globalDataParamsDAO.save(putStrings);
    }

    public synchronized int remove(String name) {
        if (null == globalDataParamsDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDataParamsDAO is null ");
            return 0;
        }
        return globalDataParamsDAO.delete(name);
    }

    public synchronized int clear() {
        if (null == globalDataParamsDAO) {
            Log.e("wae",
                    "PropertyContentProviderUtil globalDataParamsDAO is null ");
            return 0;
        }
        return globalDataParamsDAO.deleteAll();
    }

    /**
     * After this call, the held instance only returns null or 0, and the next getter call builds a
     * new instance and DAO.
     */
    public void close() {
        globalDataParamsDAO = null;
        mPropertyContentProviderUtil = null;
    }

}
