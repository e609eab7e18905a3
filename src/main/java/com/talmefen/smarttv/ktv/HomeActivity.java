/*
 * Prepares the shared launcher settings before the inherited startup runs. The portal address is
 * routed through a local accelerator client on the loopback interface. The portal page, config
 * names, UI and load modes, device ID source order, a video cache directory and the media tracker
 * flag are also set. Then super.onCreate runs and the system bar is forced hidden. Back and Escape
 * step back through the main web view's history; at its root, the first press shows a toast and
 * the next consecutive press finishes the activity.
 */
package com.talmefen.smarttv.ktv;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.tvapp.TvAppActivity;

import java.io.File;

import net.fs.client.FSClient;

/**
 * KTV应用的启动页，设定门户地址、路径和运行参数。
 */
public class HomeActivity extends TvLauncherActivity {

	/** 
	 * 设定门户地址和运行参数，然后调用super.onCreate
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		use_Home_Url = "tva://ktv-server.example:16314/";
		FSClient.localport_start = 22278;
		use_Home_Url = "tva://127.0.0.1:"+FSClient.getStandaloneAccelClient("ktv-server.example", 16310, 16314)+"/";
		this.portal_page = "portal_27/html/main_t100.html";
		this.portal_config = "download/ZIP_CONFIG_27.xml";
		TvAppActivity.config_name = "t100.xml";
		WaeSettings.s().uimode = WaeSettings.FORCE_TV_UI.UI1080; //强制设置TV界面
		WaeSettings.s().loadmode=WaeSettings.LOADMODE.FAST;
		//设置加载deviceid的一些参数
		DeviceIDUtil deviceIDUtil = new DeviceIDUtil(this);
		//显示一下default的权重
		for(int i=0; i<DeviceIDUtil.deviceid_order.length;++i){
			this.log("DeviceIDUtil.deviceid_order "+i+" : "+DeviceIDUtil.deviceid_order[i]);
		}
		//设置权重，用逗号把各项隔开
		deviceIDUtil.setDeivceIDType("cache,lan,wlan");
		//设置用于http vodcache的目录
		File vodCacheDir = new File("/sdcard/vodcache");
		// mkdir creates only the last path element, so /sdcard itself must already exist.
		if(!vodCacheDir.isDirectory()) vodCacheDir.mkdir();
		//启用ExtraMediaTracker
		WaeSettings.s().enableExtraMediaTracker = true;

        // 在上面的设置完成之后再调用super
        super.onCreate(savedInstanceState);
        // Unlike the settings above, this one is applied after super.onCreate returns.
        WaeSettings.s().actionForSystemBar = WaeSettings.ActionForSystemBar.FORCE_HIDE;
	}

	/**
	 * Counts consecutive Back or Escape presses; any other key resets it to 0 before the key is
	 * passed on.
	 */
	private int backCount = 0;
	/**
	 * 在此处理返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("TvLauncher", "StartupActivity onkeydown " + keyCode);
        // Escape is handled the same way as Back.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE){
        	// Wraps the counter after ten presses so it stays small; that press is then handled
        	// like a first press.
        	if(backCount >= 10){
        		backCount = 0;
	    	}
	    	if(null != mainWebView){
	    		// notify needs the jsThread monitor, hence the synchronized block; it wakes one
	    		// thread waiting on that object.
	    		synchronized (mainWebView.jsObjectHelper.jsThread) {
	    			mainWebView.jsObjectHelper.jsThread.notify();
	    		}
	    		Log.d("TvLauncher", "StartupActivity onkeydown go back "+keyCode);
	    		if(mainWebView.canGoBack()){
	    			Log.d("TvLauncher", "StartupActivity mainWebView go back ");
	        		mainWebView.goBack(); //后退
	    		}else{
	    			// 下面为退出按钮
	    			Log.d("TVLauncher", "StartupActivity onkeydown can not back " + backCount);
		    		// Example: two presses at the root give count 0, toast, then count 1, finish.
		    		// If the previous press stepped back in history, the count is already 1 on
		    		// reaching the root, so the activity finishes without a toast.
		    		if(backCount == 0){
		        		Toast.makeText(this, "Press Back again to exit...",Toast.LENGTH_LONG).show();
		        	}else if(backCount > 0) {
		    			finish();
		        	}
	    		}
	    	}
	    	backCount ++;
            // Returning true consumes the key even when mainWebView is null, so the system never
            // handles Back or Escape here.
            return true;
        }
        backCount = 0;
		return super.onKeyDown(keyCode, event);
	}
}
