/*
 * Hosts the main web app in a WaeWebView and picks what to load from the launching intent's "url"
 * extra. A full URL is loaded as given. Otherwise the URL is built from a server address with http
 * swapped for tva, followed by wae/release/, config_name, a separator, and then either the intent
 * URL or index.html. onNewIntent rebuilds the URL the same way and reloads the existing view. In
 * both paths, a "stop" extra equal to "force" finishes the activity. The statics appBackAction,
 * config_name and app_url are read during creation, so callers set them before the activity
 * starts.
 */
package com.prisavo.wae.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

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

public class MobAppActivity extends WaeActivity {

	public static final int SUCCESS = 1;
	public static final int FAIL = 0;
	public static WaeSettings.BackAction appBackAction = WaeSettings.BackAction.EXIT_LAST;
	public static String config_name = "ZIP_CONFIG.xml";
	public static String app_url = null;

	public String mUrl = "";
	public String mIntentUrl = "";
	WaeWebView web = null;
	public int k = 0;
	public boolean mark = false;

	/**
	 * Debug mode is on exactly when tva/debug exists as a directory under
	 * TvLauncherActivity.debugPath. It then points WaePackage at that directory, shows a toast and
	 * sets MyToast.isShowToast.
	 */
	public static boolean checkDebug(Activity activity) {
		File debugDir = new File(TvLauncherActivity.debugPath + "/tva/debug");
		Log.d("Wae", "checkDebug: " + debugDir.getAbsolutePath());
		if (debugDir.isDirectory()) {
			WaePackage.setDebugRootPath(debugDir.getAbsolutePath());
			Toast.makeText(activity, "Debug Mode Opened", Toast.LENGTH_SHORT)
					.show();
			MyToast.isShowToast = true;
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		int viewportWeb = 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mIntentUrl = extras.getString("url");
			// super.onCreate still runs before finish, as Android requires for every onCreate; the
			// forced stop then ends creation without loading a page.
			if ("force".equalsIgnoreCase(extras.getString("stop"))) {
				super.onCreate(savedInstanceState);
				finish();
				return;
			}
			// getInt returns 0 when "viewport" is absent, and 0 makes setInitialUIMode take the
			// width from the settings.
			viewportWeb = extras.getInt("viewport");
		}

		WaePackage.UPDATE_MAX_TRIES = 4;

		if (checkDebug(this))
			WaeWebChromeClient.isOutputConsoleMessage = true;

		super.onCreate(savedInstanceState);

		WaePackage.downloadFailMsg1 = getString(R.string.downloadfail1);
		WaePackage.downloadFailMsg2 = getString(R.string.downloadfail2);
		WaePackage.downloadFailMsg3 = getString(R.string.downloadfail3);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String defaultPermission = WaeSettings.s().permissions.get("default");
		String configPermission = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", defaultPermission
				+ configPermission);
		WaeSettings.s().permissions.put("default", defaultPermission
				+ configPermission);
		// The shared static appBackAction lets the caller choose the back behaviour before launch.
		backAction = appBackAction;

		// The intent URL counts as a full URL if "://" appears after position 0 or "file:" appears
		// anywhere, so a string starting with "://" is not treated as one.
		if (mIntentUrl != null
				&& (mIntentUrl.indexOf("://") > 0 || mIntentUrl
						.indexOf("file:") >= 0)) {
			mUrl = mIntentUrl;
		} else {
			// Fallback chain: the stored server address, then
			// InitDefaultDBService.mDefaultServerUrl, then the init_url resource with "#"
			// appended.
			String server_addr = getServerAddr(this);
			if (server_addr == null || server_addr.length() == 0){
				server_addr = InitDefaultDBService.mDefaultServerUrl;
			}
			if (server_addr != null)
				mUrl = server_addr.replace("http", "tva");
			else {
				mUrl = this.getString(R.string.init_url);
				mUrl = mUrl + "#";
			}
			String conjunction = "#";
			// SYNC load mode joins with "##"; every other mode uses a single "#".
			if(WaeSettings.s().loadmode==WaeSettings.LOADMODE.SYNC)conjunction = "##";
			
			mUrl = mUrl + "wae/release/" + config_name;
			if (mIntentUrl != null && !mIntentUrl.equals(""))
				mUrl = mUrl + conjunction + mIntentUrl;
			else
				mUrl = mUrl + conjunction + "index.html";
			// A non-empty app_url replaces everything built above and is joined directly to
			// mIntentUrl, with no separator.
			if (MobAppActivity.app_url != null
					&& MobAppActivity.app_url.length() > 0) {
				mUrl = MobAppActivity.app_url + mIntentUrl;
			}
		}
		Log.d("wae", "load mUrl>>>" + mUrl);
		web = startWebView(R.layout.main, R.id.main, mUrl);
		// This must come after startWebView, because setInitialUIMode calls web.setInitialScale.
		setInitialUIMode(viewportWeb);
		web.hookJsKey();
	}

	/**
	 * A mode above zero (the viewport extra) is used as the target width. Zero or less is resolved
	 * from WaeSettings.uimode, and SKIP leaves the scale untouched. Example: width 1280, mode
	 * 1920, scaledDensity 1.0 gives 100*1280/1920 = 66, then 66/1.0 = 66.
	 */
	public void setInitialUIMode(int mode) {
		if (mode <= 0) {
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.SKIP)
				return;
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.AUTO) {
				String resolution = UISettings.getSavedResolution(this);
				Log.d("UISetting", "UISettings.getSavedResolution "
						+ resolution);
				if (resolution.equals("720"))
					mode = 1280;
				else
					mode = 1920;
			} else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI1080) {
				mode = 1920;
			} else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI720) {
				mode = 1280;
			}
		}
		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		Log.d("Tvluancher", "launcher tvapp get ui resolution metrics density: "
				+ outMetrics.density + " densityDpi: " + outMetrics.densityDpi
				+ " scaledDensity: " + outMetrics.scaledDensity);
		int scale = 100 * outMetrics.widthPixels / mode;
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate " + scale + " : "
				+ mode + " metrics.widthPixels: " + outMetrics.widthPixels
				+ " metrics.scaledDensity : " + outMetrics.scaledDensity);
		scale = (int) (scale / outMetrics.scaledDensity);
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate 2 " + scale);
		web.setInitialScale(scale);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("wae", "TvAppActivity onNewIntent");
		super.onNewIntent(intent);

		if (intent == null)
			return;

		Bundle extras = intent.getExtras();
		if (extras == null)
			return;

		// An intent with no "url" extra still reaches the stop check; only a non-empty URL
		// triggers a reload.
		mIntentUrl = extras.getString("url");
		if ("force".equalsIgnoreCase(extras.getString("stop"))) {
			finish();
			return;
		}

		if (mIntentUrl != null && !mIntentUrl.isEmpty()) {
			Log.d("wae", "TvAppActivity onNewIntent mIntentUrl>>>>"
					+ mIntentUrl);
			// Unlike onCreate, only "://" marks a full URL here, so a bare "file:" address goes
			// through the server path. The separator is always a single "#", whatever the load
			// mode.
			if (mIntentUrl.indexOf("://") > 0) {
				mUrl = mIntentUrl;
			} else {
				String server_addr = getServerAddr(this);
				if (server_addr == null || server_addr.length() == 0)
					server_addr = InitDefaultDBService.mDefaultServerUrl;

				if (server_addr != null)
					mUrl = server_addr.replace("http", "tva");
				else {
					mUrl = this.getString(R.string.init_url);
					mUrl = mUrl + "#";
				}
				mUrl = mUrl + "wae/release/" + config_name;

				if (mIntentUrl != null && !mIntentUrl.equals(""))
					mUrl = mUrl + "#" + mIntentUrl;
				else
					mUrl = mUrl + "#index.html";
				if (MobAppActivity.app_url != null
						&& MobAppActivity.app_url.length() > 0) {
					mUrl = MobAppActivity.app_url + mIntentUrl;
				}
			}
			Log.d("wae", "TvAppActivity onNewIntent mUrl>>>" + mUrl);

			// The existing view is reused: its history is cleared and the new URL is loaded
			// without recreating the activity.
			web.clearHistory();
			web.loadUrl(mUrl);

		}
	}

	@Override
	protected void onResume() {

		Log.d("TVapp", "onResume");
		super.onResume();

	}

	public void checkInter() {
		Toast.makeText(this, "Starting check network...", Toast.LENGTH_LONG)
				.show();
		mark = true;
	}

	/**
	 * OK dismisses the dialog and finishes the activity; Cancel only dismisses it.
	 */
	public void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Exit?");
		builder.setTitle("Message");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Every finish, including the forced stop and the dialog's OK, plays the same slide animation
	 * pair.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(com.prisavo.wae.R.anim.base_slide_right_in,
				com.prisavo.wae.R.anim.base_slide_remain);
	}

	@Override
	protected void onPause() {
		Log.i("TVAPP", "onPause()");
		super.onPause();
	}

}
