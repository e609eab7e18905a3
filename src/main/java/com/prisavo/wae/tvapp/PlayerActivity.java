package com.prisavo.wae.tvapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.talmefen.ott.v2017.R;
import com.talmefen.tools.MyToast;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.jsobject.UI.UISettings;
import com.prisavo.wae.pak.WaePackage;

import java.io.File;

public class PlayerActivity extends WaeActivity {


	/**
	 * Request code sent with the storage permission request, so the result can be matched to it.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Both read and write access are requested together, even though only write access is checked.
	 */
	public static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public static String default_pkgurl = null;
	public String mUrl = "";

	WaeWebView web = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {


		WaeActivity.dbMode = WaeActivity.DBMODE_PERF_ONLY;
		if (default_pkgurl == null){

			// Flag 0 is Android's DEFAULT Base64 mode. The decoded bytes become the host part, and
			// new String converts them with the platform default charset.
			byte[] domainBytes =  Base64.decode("bWVkaWEudHZhdGEuY29t", 0);
			default_pkgurl = "tva://"+new String(domainBytes) +"/wae3/player/vodplayer.xml";
		}


		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen on

		//default permission + permission in config.xml
		String defaultPermission = WaeSettings.s().permissions.get("default");
		String configPermission = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", defaultPermission+configPermission);
		WaeSettings.s().permissions.put("default", defaultPermission+configPermission);
		backAction = WaeSettings.BackAction.EXIT_LAST;

		if (checkDebug(this)) {
			WaeWebChromeClient.isOutputConsoleMessage = true;
		}

		mUrl = PlayerActivity.default_pkgurl;
		Log.d("PlayerActivity", "PlayerActivity Url >>>" + mUrl);

		web = startWebView(R.layout.main, R.id.main, mUrl);

		Log.d("wae", "extra: urls: " + getIntent().getStringExtra("URLS"));
		setInitialUIMode(-1);
		web.hookJsKey();
	}

	/**
	 * Unlike the MobAppActivity version, this one also asks for storage permission when write
	 * access is not granted. The request is asynchronous, so debug mode is set up and reported
	 * before the user answers.
	 */
	public static boolean checkDebug(Activity activity){
		File debugDir = new File(TvLauncherActivity.debugPath+"/tva/debug");
		Log.d("Wae", "checkDebug: "+debugDir.getAbsolutePath());
		if (debugDir.isDirectory()){

			int permission = ActivityCompat.checkSelfPermission(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permission != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(
						activity,
						PERMISSIONS_STORAGE,
						REQUEST_EXTERNAL_STORAGE
				);
			}

			WaePackage.setDebugRootPath(debugDir.getAbsolutePath());
			Toast.makeText(activity, "Debug Mode Opened", Toast.LENGTH_SHORT).show();
			MyToast.isShowToast = true;
			return true;
		}
		return false;
	}

	/**
	 * Called with -1 from onCreate, so the width always comes from WaeSettings.uimode, and SKIP
	 * leaves the scale unchanged. Example: UI720 on a 1920-wide screen with scaledDensity 2.0
	 * gives 100*1920/1280 = 150, then 150/2.0 = 75.
	 */
	public void setInitialUIMode(int mode) {
		if (mode <= 0) {
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.SKIP)
				return;
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.AUTO) {
				String resolution = UISettings.getSavedResolution(this);
				Log.d("UISetting", "UISettings.getSavedResolution "+resolution);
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
		Log.d("Tvluancher", "launcher tvapp get ui resolution metrics density: "+outMetrics.density+" densityDpi: "+outMetrics.densityDpi+" scaledDensity: "+outMetrics.scaledDensity);
		int scale = 100 * outMetrics.widthPixels / mode;
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate "
				+ scale + " : " + mode + " metrics.widthPixels: "
				+ outMetrics.widthPixels + " metrics.scaledDensity : " + outMetrics.scaledDensity);
		scale = (int)(scale/ outMetrics.scaledDensity);
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate 2 " + scale);
		web.setInitialScale(scale);
	}

}
