package com.prisavo.wae.localapp;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.UI.UISettings;

import java.io.IOException;

public class LocalAppActivity extends WaeActivity {

	private static final String TAG = "TalmefenLocalApps";
	WaeWebView webview = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		// initConfig runs before super.onCreate. If config.xml cannot be opened, the stack trace
		// is printed and creation goes on without it.
		try {
			initConfig(this.getAssets().open("config.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen on

		//default permission + permission in config.xml
		String defaultPermission = WaeSettings.s().permissions.get("default");
		// The two permission strings are joined by plain concatenation; if either lookup yields
		// null, Java writes the text null into the result.
		String configPermission = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", defaultPermission+configPermission);
		WaeSettings.s().permissions.put("default", defaultPermission+configPermission);
		backAction = WaeSettings.BackAction.EXIT_LAST;

		String url;
		url = this.getString(R.string.localapp_url);
		// index.html is appended with no separator, so the resource value must already end with
		// one.
		webview = startWebView(R.layout.main, R.id.main, url + "index.html");
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		webview.hookJsKey();

	}
	
	

	/**
	 * A mode above zero is used as the target width as given. Zero or less takes it from
	 * WaeSettings.uimode: SKIP returns without rescaling, AUTO maps a saved "720" to 1280 and
	 * anything else to 1920, UI1080 gives 1920 and UI720 gives 1280.
	 */
	public void setInitialUIMode(int mode) {
		if (mode <= 0) {
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.SKIP)
				return;
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.AUTO) {
				String resolution = UISettings.getSavedResolution(this);
				Log.d("UISetting", "UISettings.getSavedResolution " + resolution);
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
		Log.d("Tvluancher", "launcher tvapp get ui resolution metrics density: " + outMetrics.density + " densityDpi: " + outMetrics.densityDpi + " scaledDensity: " + outMetrics.scaledDensity);
		// Integer division happens first and the density correction after it. Example: width 1920,
		// mode 1280, scaledDensity 1.5 gives 100*1920/1280 = 150, then 150/1.5 = 100.
		int scale = 100 * outMetrics.widthPixels / mode;

		Log.d("Tvluancher", "launcher get ui setting resolution scale rate " + scale + " : " + mode + " metrics.widthPixels: " + outMetrics.widthPixels + " metrics.scaledDensity : " + outMetrics.scaledDensity);
		scale = (int)(scale/ outMetrics.scaledDensity);
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate 2 " + scale);

		webview.setInitialScale(scale);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
