package com.prisavo.wae.tvapp;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.talmefen.tools.Base64;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LivetvActivity extends WaeActivity {

	public static String default_pkgurl = null;
	public String mUrl = "";

	WaeWebView web = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		WaeActivity.dbMode = WaeActivity.DBMODE_PERF_ONLY;
		// Only the first creation builds the URL; if decoding or the UTF-8 conversion throws,
		// onCreate returns at once.
		if (default_pkgurl == null){
			try {
				byte[] domainBytes =  Base64.decode("dHYudHZhdGEuY29tOjgyNzg=".getBytes(), 0);
				default_pkgurl = "tva://"+new String(domainBytes,"UTF-8")+"/wae3/player/livetvplayer.xml";
			} catch (Exception e) {
				return;
			}
		}


		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen on

		//default permission + permission in config.xml
		String defaultPermission = WaeSettings.s().permissions.get("default");
		String configPermission = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", defaultPermission+configPermission);
		WaeSettings.s().permissions.put("default", defaultPermission+configPermission);
		backAction = WaeSettings.BackAction.EXIT_LAST;

		if (TvLauncherActivity.checkDebug(this)) {
			WaeWebChromeClient.isOutputConsoleMessage = true;
		}

		mUrl = default_pkgurl;

		web = startWebView(R.layout.main, R.id.main, mUrl);

		// With wide viewport off, the page's viewport meta tag does not set the layout width,
		// which leaves the initial scale below to size the content.
		web.getSettings().setUseWideViewPort(false);
		DisplayMetrics outMetrics = new DisplayMetrics();
		
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Example: width 1280 with scaledDensity 1.0 gives 100*1280*1.0/1920 = 66.67, truncated to
		// 66.
		int scale=(int) (100 * outMetrics.widthPixels * outMetrics.scaledDensity / 1920);
		
		web.setInitialScale(scale);

		web.hookJsKey();

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);	
	}
	
	@Override
	protected void onPause() {
		Log.i("TVAPP","onPause()");
		super.onPause();

		// Finishing on pause means leaving the player, for example for another activity, ends it
		// rather than keeping it on the back stack.
		finish();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}	

	/**
	 * Returns the whole file as text, or an empty string when no source opens or reading fails. In
	 * debug mode a readable file at the fixed sdcard path is used before the asset, and every
	 * "log_mode=none" in the result becomes "log_mode=std". Once a stream is open, the finally
	 * block closes it.
	 */
	public static String readP2Pconfig(Context context, boolean debug){
		InputStream is = null;
		
		//find file in the local debug path
		if (debug) {
		File testfile = new File("/sdcard/tva/debug/peerconfig.ini");
		if(testfile.canRead()) {
			try {
				is = new FileInputStream(testfile);
				log("read for vodpeer from localfile " + testfile.getAbsolutePath());
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		}
		
		//find file from asset
		if(is == null) {
		try {
			is = context.getResources().getAssets().open("peerconfig.ini");
			log("read for vodpeer !!! from assert peerconfig.ini : " + is);
			
			
		}catch(IOException e){
			log("read for vodpeer from assert failed with: " + e.getLocalizedMessage());
		}catch(Exception e){
			log("read for vodpeer from assert failed with: " + e.getLocalizedMessage());
		}
		}
		
		
		if (is == null){
			return "";
		}
		try {
			
			String peerconfig = IOUtils.toString(is);
			log("read peerconfig string: " + peerconfig);
			if (debug) {
			  peerconfig = peerconfig.replaceAll("log_mode=none", "log_mode=std");
			}
			return peerconfig;
			
		} catch (IOException e) {
			log("read peerconfig meet: " + e.getLocalizedMessage());
			return "";
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

}
