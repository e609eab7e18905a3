/*
 * Exposes page-facing controls over the hosting activity: a custom alert dialog installed into the
 * shared WaeDialog.customAlertDialog slot, WebView initial-scale presets for 1280- or 1920-wide
 * layouts, window flags, back-key behaviour, soft-input mode and the draw-over-other-apps
 * permission. Most window and WebView work reaches the activity through the inherited view field
 * and is posted with runOnUiThread, so those effects land after the method returns. The 720/1080
 * presets also persist their choice under PrefName/Resolution. The static getSavedResolution reads
 * that choice back from any Activity without an instance.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prisavo.wae.R;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeSettings;

import java.lang.reflect.Method;

public class UISettings extends WaeAbstractJsObject {

    @Override
    protected void init() {
    }

    /**
     * Installs a global dialog that renders html in a new WebView each time WaeDialog shows an
     * alert with it.
     */
    public void setHtmlAlertDialog(final String html, int width, int height) {

        // Null or empty clears the shared slot, so later alerts stop using this custom dialog.
        if (html == null || html.isEmpty()) {

            WaeDialog.customAlertDialog = null;
            return;
        }


        WaeDialog.customAlertDialog = new WaeDialog.CustomDialog() {
            @Override
            public void show(Context context, String message, WaeDialog.OnCloseListener listener) {


                WebView view = new WebView(context);
                // loadData receives the markup inline on every show; the string is the one
                // captured when the dialog was installed.
                view.loadData(html, "text/html", "utf-8");

                // Styled with WaeDialog.mTheme; the neutral OK button has no listener, so pressing
                // it only dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(context, WaeDialog.mTheme)
                        .setTitle("Title")
                        .setView(view)
                        .setNeutralButton("OK", null)
                        .show();
            }
        };
    }

    /**
     * Installs a dialog that loads alertUrl in the WebView of the R.layout.htmldialog layout; null
     * or empty removes the custom dialog instead.
     */
    public void setHtmlAlertDialog1(final String alertUrl, int width, int height) {

        if (alertUrl == null || alertUrl.isEmpty()) {

            WaeDialog.customAlertDialog = null;
            return;
        }

        WaeDialog.customAlertDialog = new WaeDialog.CustomDialog() {
            @Override
            public void show(Context context, String message, WaeDialog.OnCloseListener listener) {

                WaeDialog.CustomDialogMessage cdMsg = new WaeDialog.CustomDialogMessage(context, message);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater factory = LayoutInflater.from(context);
                // Inflated with a null parent; the WebView is found by R.id.htmldialog and starts
                // loading alertUrl at once.
                View view = factory.inflate(R.layout.htmldialog, null);
                WebView webView = (WebView) view.findViewById(R.id.htmldialog);
                webView.loadUrl(alertUrl);

                builder.setView(view);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {

                        di.dismiss();
                    }
                });

                // new Handler() binds to the Looper of the thread running show, so show must run
                // on a thread that has one; the builder is shown 1000 ms later on that thread,
                // while the page loads in the meantime.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        builder.show();
                    }
                }, 1000);
            }
        };
    }

    /**
     * SharedPreferences file and key under which the 720/1080 presets record the last choice.
     */
    public static final String PrefName = "Talmefen.WAE.UISettings";
    public static final String Resolution = "resolution";

    /**
     * Returns "720" or "1080" as written by the presets below, or an empty string when nothing has
     * been stored yet.
     */
    public static String getSavedResolution(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        String resolution = sharedPreferences.getString(Resolution, "");
        Log.d("UISetting", "UISetting read resolution " + resolution + " in Ott");
        return resolution;
    }

    /**
     * Scales the page so a 1280-pixel-wide layout fills the screen width, then records "720".
     */
    public void set720P() {
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                if (view == null || view.activity == null) return;
                view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Integer math runs before the float division: on a 1920-pixel-wide screen with
                // scaledDensity 2.0, max = 1920*100/1280 = 150 and rate = (int)(150/2.0) = 75, the
                // percentage passed to setInitialScale.
                int max = dm.widthPixels * 100 / 1280;
                int rate = (int) (max / dm.scaledDensity);
                Log.d("Tvluancher", "launcher set720P scale rate 3: " + rate);
                view.setInitialScale(rate);
            }
        });

        // The preference write runs on the calling thread right after posting, so it can finish
        // before the scale is applied; commit writes synchronously.
        SharedPreferences sharedPreferences = view.activity.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        Log.d("UISetting", "UISetting write resolution 720 in TvLauncher");
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(Resolution, "720");
        sharedPreferencesEditor.commit();

    }

    /**
     * Same as set720P for a 1920-pixel-wide layout: on that 1920-pixel, scaledDensity 2.0 screen,
     * max = 100 and rate = 50. Records "1080".
     */
    public void set1080P() {
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                if (view == null || view.activity == null) return;
                view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int max = dm.widthPixels * 100 / 1920;
                int rate = (int) (max / dm.scaledDensity);
                Log.d("Tvluancher", "launcher set1080P scale rate 3: " + rate);
                view.setInitialScale(rate);
            }
        });

        SharedPreferences sharedPreferences = view.activity.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        Log.d("UISetting", "UISetting write resolution 1080 in TvLauncher");
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(Resolution, "1080");
        sharedPreferencesEditor.commit();

    }

    /**
     * Applies the 720 scale for this session only; nothing is written, so getSavedResolution keeps
     * returning the earlier choice.
     */
    public void set720P_Once() {
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int max = dm.widthPixels * 100 / 1280;
                int rate = (int) (max / dm.scaledDensity);
                Log.d("Tvluancher", "launcher set720P_Once scale rate 3: " + rate);
                view.setInitialScale(rate);
            }
        });

    }

    /**
     * Session-only form of set1080P, with no preference write.
     */
    public void set1080P_Once() {
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int max = dm.widthPixels * 100 / 1920;
                int rate = (int) (max / dm.scaledDensity);
                Log.d("Tvluancher", "launcher set1080P_Once scale rate 3: " + rate);
                view.setInitialScale(rate);
            }
        });

    }


    /**
     * True adds FLAG_FULLSCREEN, hiding the status bar; false clears it.
     */
    public void setFullScreen(boolean fullscreen) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullscreen);
    }


    /**
     * Delegates to the activity's hideSystemBar on the UI thread.
     */
    public void hideSystembar(){
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                view.activity.hideSystemBar();
            }
        });
    }

    /**
     * True adds FLAG_TURN_SCREEN_ON to the activity window; false removes it.
     */
    public void set(boolean bool) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, bool);
    }

    /** Adds or clears a flag of the activity window, on the UI thread. */
    private void setWindowFlag(final int flag, final boolean on) {
        view.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (on) {
                    // setFlags(flag, flag) uses flag as both value and mask, so only that bit
                    // changes and the other window flags stay as they are.
                    view.activity.getWindow().setFlags(flag, flag);
                } else {
                    view.activity.getWindow().clearFlags(flag);
                }
            }
        });
    }

    /**
     * Maps an exact, case-sensitive name to the activity's back-key behaviour; any other string,
     * null included, leaves backAction unchanged.
     */
    public void setExitType(String returnType){
        if("SKIP".equals(returnType)){
            view.activity.backAction = WaeSettings.BackAction.SKIP;
        }
        else if("EXIT".equals(returnType)){
            view.activity.backAction = WaeSettings.BackAction.EXIT;
        }
        else if("EXIT_LAST".equals(returnType)){
            view.activity.backAction = WaeSettings.BackAction.EXIT_LAST;
        }
        else if("CONFIRM".equals(returnType)){
            view.activity.backAction = WaeSettings.BackAction.CONFIRM;
        }

    }


    public void disableInputMothed(){
        view.activity.runOnUiThread(new Runnable() {
        public void run() {
            // SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the soft keyboard hidden when this window gains
            // focus.
            view.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        });
    }

    /**
     * Opens the system screen where the user grants drawing over other apps; the package: URI
     * narrows it to this app. Nothing is returned, so the result must be read later with
     * checkFloatWindowPermission.
     */
    public void openFloatingSetting(){
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        intent.setData(Uri.parse("package:" + view.activity.getPackageName()));

        view.activity.startActivity(intent);
    }


    /**
     * Chooses the check by API level: Settings.canDrawOverlays from M on, the app-ops lookup from
     * KitKat up to M, and true below KitKat.
     */
    public boolean checkFloatWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("wae", "checkFloatWindowPermission ... before Build.VERSION_CODES.M ");
            boolean result = Settings.canDrawOverlays(view.activity);
            Log.d("wae", "checkFloatWindowPermission ... get " + result);
            return result;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return checkOps();
            } else {
                return true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean checkOps() {
        try {
            Object appOps = view.activity.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) {
                return false;
            }
            Class appOpsClass = appOps.getClass();
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Integer.TYPE;
            paramTypes[1] = Integer.TYPE;
            paramTypes[2] = String.class;
            Method method = appOpsClass.getMethod("checkOp", paramTypes);
            if (method == null) {
                return false;
            }
            // 24 is the app-op code for drawing over other apps
            Object[] args = new Object[3];
            args[0] = Integer.valueOf(24);
            // Outside an incoming binder transaction this returns the uid of this process.
            args[1] = Integer.valueOf(Binder.getCallingUid());
            args[2] = view.activity.getApplication().getPackageName();

            int result = (Integer) method.invoke(appOps, args);
            // Only MODE_ALLOWED counts; ignored, errored and default modes all give false.
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
            return false;
        }
    }
}
