/*
 * An Android activity that hosts a WaeWebView for a TV app and chooses which page it opens.
 * onCreate reads the "url" and "stop" extras and may turn on debug mode. It then merges permission
 * strings into WaeSettings, builds mUrl from the server address and config_name, starts the web
 * view, and scales the page to a target width. onNewIntent builds the URL again for an instance
 * that is already running and reloads it. The static fields are shared by all instances and are
 * only read during onCreate or onNewIntent, so callers must set them before the activity starts.
 */
package com.prisavo.wae.tvapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talmefen.ott.v2017.R;
import com.talmefen.tools.MyToast;
import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.jsobject.UI.UISettings;
import com.prisavo.wae.pak.WaePackage;

import java.io.File;

public class TvAppActivity extends WaeActivity {
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;

    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Copied into backAction during onCreate, so a change made after the activity is created has
     * no effect on that instance.
     */
    public static WaeSettings.BackAction appBackAction = WaeSettings.BackAction.EXIT_LAST;
    public static String config_name = "ZIP_CONFIG.xml";
    /**
     * When non-empty, this replaces the whole composed address, so mUrl becomes app_url followed
     * directly by mIntentUrl.
     */
    public static String app_url = null;
    public String mUrl = "";
    public String mIntentUrl = "";
    WaeWebView web = null;


    public int k = 0;
    public boolean mark = false;

    /**
     * Debug mode is on only when the directory debugPath + "/tva/debug" exists. In that case the
     * method points WaePackage at that directory, enables MyToast output and shows a toast before
     * returning true.
     */
    public static boolean checkDebug(Activity activity) {
        File f = new File(TvLauncherActivity.debugPath + "/tva/debug");
        Log.d("Wae", "checkDebug: " + f.getAbsolutePath());
        if (f.isDirectory()) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is asynchronous, so debug setup continues without waiting
                // for the user to grant it.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
            WaePackage.setDebugRootPath(f.getAbsolutePath());
            Toast.makeText(activity, "Debug Mode Opened", Toast.LENGTH_SHORT).show();
            MyToast.isShowToast = true;
            return true;
        } else {
            return false;
        }
    }


    public void onCreate(Bundle savedInstanceState) {

        Bundle b = getIntent().getExtras();
        if (b != null) {
            String url = b.getString("url");
            if (url != null)
                mIntentUrl = url;
            String status = b.getString("stop");
            // super.onCreate is still called before finish because Android throws if an activity
            // returns from onCreate without calling it.
            if ("force".equalsIgnoreCase(status)) {
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
        }
        Log.d("wae", "mIntentUrl>>>>" + mIntentUrl);
        WaePackage.UPDATE_MAX_TRIES = 4;

        if (checkDebug(this)) {
            // Debug mode also turns on output of web console messages.
            WaeWebChromeClient.isOutputConsoleMessage = true;
        }
        super.onCreate(savedInstanceState);

        WaePackage.downloadFailMsg1 = getString(R.string.downloadfail1);
        WaePackage.downloadFailMsg2 = getString(R.string.downloadfail2);
        WaePackage.downloadFailMsg3 = getString(R.string.downloadfail3);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        String domainPermission = WaeSettings.s().permissions.get("default");
        String configPermission = values.get("PERMISSIONS_CONFIG");
        WaeSettings.s().permissions.put("file://", domainPermission + configPermission);
        WaeSettings.s().permissions.put("default", domainPermission + configPermission);
        backAction = appBackAction;
        String orgurl;
        if (mIntentUrl == null || mIntentUrl.indexOf("://") <= 0 && mIntentUrl.indexOf("file:") < 0) {
            orgurl = WaeActivity.getServerAddr(this);
            if (orgurl == null || orgurl.length() == 0)
                orgurl = InitDefaultDBService.mDefaultServerUrl;
            if (orgurl != null)
                orgurl = orgurl.replace("http", "tva");
            else
                orgurl = getString(R.string.init_url) + "#";

            String wae_url = orgurl + "wae/release/" + config_name;
            String conjunction = "#";
            // In SYNC load mode the config URL and the page are joined with "##" instead of "#".
            if (WaeSettings.s().loadmode == WaeSettings.LOADMODE.SYNC) {
                conjunction = "##";
            }
            if (mIntentUrl != null && !mIntentUrl.equals(""))
                mUrl = wae_url + conjunction + mIntentUrl;
            else
                mUrl = wae_url + conjunction + "index.html";
            if (app_url != null && app_url.length() > 0)
                mUrl = app_url + mIntentUrl;
        } else {
            mUrl = mIntentUrl;
        }
        web = startWebView(R.layout.main, R.id.main, mUrl);

        int resolution = -1;
        if (b != null) {
            // Bundle.getInt returns 0 when "viewport" is missing, and setInitialUIMode treats 0
            // like -1 by falling back to the uimode setting.
            resolution = b.getInt("viewport");
        }
        setInitialUIMode(resolution);
        // This runs after startWebView, because both this call and setInitialUIMode use web.
        web.hookJsKey();


        if (WaeSettings.s().disableIM) {
            // Keep the input method from taking focus
            getWindow().
                    setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * resolution is the page's design width in pixels. When it is not positive, SKIP leaves the
     * scale unchanged, AUTO picks 1280 if the saved resolution is "720" and 1920 otherwise, and
     * UI1080 and UI720 force 1920 and 1280.
     */
    public void setInitialUIMode(int resolution) {
        if (resolution <= 0) {
            if ((WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.SKIP)) return;
            else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.AUTO) {
                String resolution_res = UISettings.getSavedResolution(this);
                Log.d("UISetting", "UISettings.getSavedResolution " + resolution_res);
                if (resolution_res.equals("720")) {
                    resolution = 1280;
                } else {
                    resolution = 1920;
                }
            } else if ((WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI1080)) resolution = 1920;
            else if ((WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI720)) resolution = 1280;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("Tvluancher", "launcher tvapp get ui resolution metrics density: " +
                metrics.density + " densityDpi: " + metrics.densityDpi + " scaledDensity: " + metrics.scaledDensity);

        // The percentage is first computed against physical pixels and then divided by
        // scaledDensity. For example, a 1920-pixel screen with resolution 1280 gives 150, and a
        // scaledDensity of 1.5 brings that down to 100.
        int scale_rate = metrics.widthPixels * 100 / resolution;

        Log.d("Tvluancher", "launcher get ui setting resolution scale rate " + scale_rate + " : " + resolution + " metrics.widthPixels: " + metrics.widthPixels + " metrics.scaledDensity : " + metrics.scaledDensity);

        scale_rate = (int) (scale_rate / metrics.scaledDensity);
        Log.d("Tvluancher", "launcher get ui setting resolution scale rate 2 " + scale_rate);

        web.setInitialScale(scale_rate);

    }

    /**
     * Unlike onCreate, this path treats only "://" as a full URL and always joins with a single
     * "#", whatever the load mode. An intent without a "url" extra leaves the current page loaded.
     */
    protected void onNewIntent(Intent intent) {
        Log.d("wae", "TvAppActivity onNewIntent");
        super.onNewIntent(intent);
        if (intent == null)
            return;
        Bundle b = intent.getExtras();
        if (b == null)
            return;
        // getString may return null here; the check below then returns before anything is loaded.
        mIntentUrl = b.getString("url");
        String status = b.getString("stop");
        if ("force".equalsIgnoreCase(status)) {
            finish();
            return;
        }
        if (mIntentUrl == null || mIntentUrl.isEmpty())
            return;
        Log.d("wae", "TvAppActivity onNewIntent mIntentUrl>>>>" + mIntentUrl);


        if (mIntentUrl.indexOf("://") > 0)
            mUrl = mIntentUrl;
        else {
            String orgurl = WaeActivity.getServerAddr(this);
            if (orgurl == null || orgurl.length() == 0)
                orgurl = InitDefaultDBService.mDefaultServerUrl;
            if (orgurl != null)
                orgurl = orgurl.replace("http", "tva");
            else
                orgurl = getString(R.string.init_url) + "#";

            String wae_url = orgurl + "wae/release/" + config_name;
            if (mIntentUrl != null && !mIntentUrl.equals(""))
                mUrl = wae_url + "#" + mIntentUrl;
            else
                mUrl = wae_url + "#index.html";
            if (app_url != null && app_url.length() > 0)
                mUrl = app_url + mIntentUrl;
        }
        Log.d("wae", "TvAppActivity onNewIntent mUrl>>>" + mUrl);
        // Clearing the back list before loading means the back key cannot return to pages from the
        // earlier intent.
        web.clearHistory();
        web.loadUrl(mUrl);


    }

    protected void onResume() {
        Log.d("TVapp", "onResume");

        super.onResume();
    }


    /**
     * 检查网络状态
     */

    public void checkInter() {

        Toast.makeText(TvAppActivity.this, "Starting check network...", Toast.LENGTH_LONG).show();
        // The check only shows a toast and raises the mark flag.
        mark = true;


    }

    /**
     * 创建提示框
     */
    public void dialog() {
        // OK dismisses the dialog and finishes the activity, while Cancel only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  //先得到构造器
        builder.setMessage("Exit?");
        builder.setTitle("Message");
        builder.setPositiveButton("OK",
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }

                });
        builder.setNegativeButton("Cancel",
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, this replaces the default exit transition with the slide
        // animations.
        overridePendingTransition(com.prisavo.wae.R.anim.base_slide_right_in, com.prisavo.wae.R.anim.base_slide_remain);
    }

    @Override
    protected void onPause() {
        Log.i("TVAPP", "onPause()");
        super.onPause();

    }


}
