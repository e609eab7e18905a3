/*
 * Exposes three string stores to page script through @JavascriptInterface methods. The first is a
 * lazily built copy of the launching Intent's extras. The second is a static SharedPreferences
 * under SP_TAG, written with synchronous commits. The third is a pair of InnerFlashSharedPeference
 * handles on CONFIGURATION_FILE_NAME, whose edits stay staged until a matching commit method runs.
 * The ContentProvider-named methods route into the SP_TAG store according to WaeActivity.dbMode.
 * Every store is opened on first use and cached; destory drops the cached handles, closes the
 * backing helpers and clears the static preference reference so the next call reopens it.
 */
package com.prisavo.wae.jsobject.DATA;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeWebView;

public class Parameters extends WaePersistentJsObject {

    /**
     * 参数
     */
    Bundle params = null;

    @Override
    protected void init() {
        // Calls the same static close that destory ends with, before either inner-flash handle in
        // this object has been opened.
        InnerFlashSharedPeference.close();

    }

    public Parameters() {
    }

    public Parameters(WaeWebView view) {
        super(view);
    }

    /**
     * The cache is the static jsConfig_SP, so the first caller's Context opens it and every
     * instance reuses that reference until destory sets it to null.
     */
    private SharedPreferences getJsSharedPreferences(Context context) {
        if (jsConfig_SP == null) {
            jsConfig_SP = context.getSharedPreferences(SP_TAG, Context.MODE_MULTI_PROCESS);
        }
        return jsConfig_SP;

    }

    /**
     * Both inner-flash getters open the same file name and differ only in their mode flags:
     * MODE_PRIVATE here, MODE_PRIVATE with MODE_MULTI_PROCESS below. Each result is cached in its
     * own field.
     */
    private InnerFlashSharedPeference getInnerPrivateFlashSharedPeference() {
        if (innerPrivateFlashSharedPeference == null) {
            innerPrivateFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE);
        }
        return innerPrivateFlashSharedPeference;
    }

    private InnerFlashSharedPeference getInnerSharedFlashSharedPeference() {
        if (innerSharedFlashSharedPeference == null) {
            innerSharedFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }
        return innerSharedFlashSharedPeference;
    }

    /**
     * 初始化
     *
     * @return
     */
    boolean init_params() {
        // Extras are copied once. After the first call params is never null, so later calls return
        // true at once and keep any remove or clear made since. If the activity has no Intent,
        // params stays an empty Bundle and false is returned only on that first call.
        if (params != null) {
            return true;
        }
        params = new Bundle();
        Intent intent = view.activity.getIntent();
        if (intent == null) {
            return false;
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // putAll copies the mappings into this Bundle, so remove and clear below change only
            // this copy and leave the Intent's extras as they were.
            params.putAll(bundle);
        }
        return true;
    }


    @JavascriptInterface
    public String getData() {
        Uri data = view.activity.getIntent().getData();
        // Returns an empty string rather than null when the Intent carries no data URI.
        return data == null ? "" : data.toString();
    }

    @JavascriptInterface
    public String getType() {
        // Intent.getType returns null when no MIME type was set, and that null is passed to the
        // page unchanged.
        return view.activity.getIntent().getType();
    }


    /**
     * 获取参数
     *
     * @param key key
     * @return 值string
     */
    @JavascriptInterface
    public String get(String key) {
        return get(key, "");
    }

    /**
     * 获取参数
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return 值string
     */
    @JavascriptInterface
    public String get(String key, String defaultValue) {
        init_params();
        if (params == null) {
            return defaultValue;
        }
        Object value = params.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Extras of any type come back through toString, so an int extra 5 is returned as "5".
        // Only a missing key or a null value yields defaultValue.
        return value.toString();
    }

    /**
     * 删除参数
     *
     * @param key key
     */
    @JavascriptInterface
    public void remove(String key) {
        init_params();
        if (params == null) {
            return;
        }
        params.remove(key);
    }

    /**
     * 清空所有参数
     */
    @JavascriptInterface
    public void clear() {
        init_params();
        if (params == null) {
            return;
        }
        params.clear();
    }

    /**
     * Static and shared by every instance. destory sets it to null, and the next getter or
     * addPersistence call then reopens the file.
     */
    public static SharedPreferences jsConfig_SP;


    final public static String SP_TAG = "JS_CONFIG";


    /**
     * 获得永久保存的SharedPreferences 请使用
     *
     * @param key 想要获取的 key
     * @return value String
     */
    @JavascriptInterface
    public String getPersistence(String key) {
        // With no activity, this overload returns "" instead of opening the preferences.
        if (view.activity == null) return "";
        return getJsSharedPreferences(view.activity).getString(key, "");
    }


    /**
     * 获得永久保存的SharedPreferences 请使用
     *
     * @param key          想要获取的 key
     * @param defaultValue value
     * @return value String
     */
    @JavascriptInterface
    public String getPersistence(String key, String defaultValue) {
        return getJsSharedPreferences(view.activity).getString(key, defaultValue);
    }

    /**
     * 添加永久保存的SharedPreferences 请使用
     * 自动提交
     *
     * @param key   想要添加的 key
     * @param value 添加的值
     */
    @JavascriptInterface
    public void addPersistence(String key, String value) {
        if (jsConfig_SP == null)
            jsConfig_SP = view.activity.getSharedPreferences(SP_TAG, Context.MODE_MULTI_PROCESS);
        // commit writes synchronously, so the value is saved when the script call returns. This
        // method opens jsConfig_SP itself, with the same name and mode that getJsSharedPreferences
        // uses.
        jsConfig_SP.edit().putString(key, value).commit();
    }


    /**
     * 删除永久保存的SharedPreferences 请使用
     *
     * @param key 想要删除的 key
     */
    @JavascriptInterface
    public void removePersistence(String key) {
        // Like the add method, removal and clearing on the SP_TAG store are committed immediately.
        getJsSharedPreferences(view.activity).edit().remove(key).commit();
    }

    /**
     * 删除永久保存的SharedPreferences 请使用
     */
    @JavascriptInterface
    public void clearPersistence() {
        getJsSharedPreferences(view.activity).edit().clear().commit();
    }


    private InnerFlashSharedPeference innerPrivateFlashSharedPeference = null;
    private InnerFlashSharedPeference innerSharedFlashSharedPeference = null;
    final public static String CONFIGURATION_FILE_NAME = "TALMEFEN_CONFIGURATION";

    /**
     * 在机载内存上存储，仅自己应用可以访问,不建议使用。建议使用addSharedInnerFlashPersistence
     */
    @JavascriptInterface
    public void addPrivateInnerFlashPersistence(String key, String value) {
        // Only stages the change on the handle's editor. Nothing is saved until
        // commitPrivateInnerFlashPersistence or an auto-commit variant commits that editor.
        getInnerPrivateFlashSharedPeference().editor.putString(key, value);
    }

    /**
     * 在机载内存上存储，仅自己应用可以访问,不建议使用。建议使用addSharedInnerFlashPersistenceWithAutoCommit
     */
    @JavascriptInterface
    public void addPrivateInnerFlashPersistenceWithAutoCommit(String key, String value) {
        // Stages the value and then commits the same editor that the non-committing private
        // methods write to.
        getInnerPrivateFlashSharedPeference().editor.putString(key, value).commit();
    }

    /**
     * 在机载内存上存储，仅自己应用可以访问,不建议使用。建议使用getSharedInnerFlashPersistence
     */
    @JavascriptInterface
    public String getPrivateInnerFlashPersistence(String key) {
        return getPrivateInnerFlashPersistence(key, "");
    }

    /**
     * 在机载内存上存储，仅自己应用可以访问,不建议使用。建议使用getSharedInnerFlashPersistence
     */
    @JavascriptInterface
    public String getPrivateInnerFlashPersistence(String key, String defauleValue) {
        return getInnerPrivateFlashSharedPeference().getString(key, defauleValue);
    }


    @JavascriptInterface
    public void removePrivateInnerFlashPersistence(String key) {
        // Like put, remove and clear only stage on the editor and take effect once the matching
        // commit method runs.
        getInnerPrivateFlashSharedPeference().editor.remove(key);
    }

    @JavascriptInterface
    public void clearPrivateInnerFlashPersistence() {
        getInnerPrivateFlashSharedPeference().editor.clear();
    }

    @JavascriptInterface
    public void commitPrivateInnerFlashPersistence() {
        getInnerPrivateFlashSharedPeference().editor.commit();
    }

    /**
     * 在机载内存上存储，仅自己应用可以访问,不建议使用。建议使用addSharedInnerFlashPersistence
     */
    @JavascriptInterface
    public void letSharedInnerFlashPersistenceCanbeWritedEveryone() {
        // Replaces the cached shared handle with one newly fetched for the same file and the same
        // MODE_PRIVATE | MODE_MULTI_PROCESS flags. Later shared-store calls use the newly returned
        // handle.
        innerSharedFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }


    /**
     * 在机载内存上存储，仅自己应用可以访问
     */
    @JavascriptInterface
    public void addSharedInnerFlashPersistence(String key, String value) {
        // Same staging rule as the private store: the value is saved only once
        // commitSharedInnerFlashPersistence or the auto-commit variant runs.
        getInnerSharedFlashSharedPeference().editor.putString(key, value);
    }

    /**
     * 在机载内存上存储，仅自己应用可以访问
     */
    @JavascriptInterface
    public void addSharedInnerFlashPersistenceWithAutoCommit(String key, String value) {
        getInnerSharedFlashSharedPeference().editor.putString(key, value).commit();
    }

    /**
     * 在机载内存上获取，能获取其它进程的数据
     */
    @JavascriptInterface
    public String getSharedInnerFlashPersistence(String key) {
        return getSharedInnerFlashPersistence(key, "");
    }

    /**
     * 在机载内存上获取，能获取其它进程的数据
     */
    @JavascriptInterface
    public String getSharedInnerFlashPersistence(String key, String defauleValue) {
        return getInnerSharedFlashSharedPeference().getString(key, defauleValue);
    }


    @JavascriptInterface
    public void removeSharedInnerFlashPersistence(String key) {
        getInnerSharedFlashSharedPeference().editor.remove(key);
    }

    @JavascriptInterface
    public void clearSharedInnerFlashPersistence() {
        getInnerSharedFlashSharedPeference().editor.clear();
    }

    @JavascriptInterface
    public void commitSharedInnerFlashPersistence() {
        getInnerSharedFlashSharedPeference().editor.commit();
    }

    private PropertyContentProviderUtil getPropertyContentProviderUtil() {
        // Not cached here. Each call asks PropertyContentProviderUtil for its instance, which
        // destory fetches only to close it.
        return PropertyContentProviderUtil.getPropertyContentProviderUtil(view.activity);
    }


    /**
     * 已经被dbMode控制不用显示调用此接口
     */
    @JavascriptInterface
    public void addContentProviderPersistenceWithAutoCommit(String key, String value) {
        // The value is committed to the SP_TAG preferences only under DBMODE_PERF_FIRST or
        // DBMODE_PERF_ONLY.
        if (WaeActivity.dbMode == WaeActivity.DBMODE_PERF_FIRST || WaeActivity.dbMode == WaeActivity.DBMODE_PERF_ONLY) {
            addPersistence(key, value);
        }
        if (WaeActivity.dbMode == WaeActivity.DBMODE_PERF_ONLY) {
        }
    }

    /**
     * 已经被dbMode控制不用显示调用此接口
     */
    @JavascriptInterface
    public String getContentProviderPersistence(String key) {
        // The SP_TAG preferences are read only under DBMODE_PERF_FIRST or DBMODE_PERF_ONLY. A
        // stored empty string counts as missing, so every other case ends in "".
        if (WaeActivity.dbMode == WaeActivity.DBMODE_PERF_FIRST || WaeActivity.dbMode == WaeActivity.DBMODE_PERF_ONLY) {
            String value = getPersistence(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        if (WaeActivity.dbMode == WaeActivity.DBMODE_PERF_ONLY) {
        }
        return "";
    }

    /**
     * 已经被dbMode控制不用显示调用此接口
     */
    @JavascriptInterface
    public String getContentProviderPersistence(String key, String defaultstring) {
        // Empty and missing look the same here. If the lookup yields "", for example for a key
        // stored as "" under DBMODE_PERF_FIRST, defaultstring is returned instead.
        String value = getContentProviderPersistence(key);
        if (value != null && value.length() > 0) {
            return value;
        }
        return defaultstring;
    }

    /**
     * 已经被dbMode控制不用显示调用此接口
     */
    @JavascriptInterface
    public void removeContentProviderPersistenceWithAutoCommit(String key) {
        // Whatever dbMode is, this and the clear method act on the SP_TAG preferences with an
        // immediate commit.
        removePersistence(key);
    }


    /**
     * 已经被dbMode控制不用显示调用此接口
     */
    @JavascriptInterface
    public void clearContentProviderPersistenceWithAutoCommit() {
        clearPersistence();
    }

    @Override
    public void destory() {

        // Dropping the cached references makes the inner-flash getters fetch new handles on their
        // next call.
        if (innerPrivateFlashSharedPeference != null) {
            innerPrivateFlashSharedPeference = null;
        }
        if (innerSharedFlashSharedPeference != null) {
            innerSharedFlashSharedPeference = null;
        }
        InnerFlashSharedPeference.close();

        getPropertyContentProviderUtil().close();
        // jsConfig_SP is static, so clearing it also makes other Parameters instances reopen the
        // preferences on their next access.
        if (jsConfig_SP != null) {
            jsConfig_SP = null;
        }
        super.destory();
    }

}
