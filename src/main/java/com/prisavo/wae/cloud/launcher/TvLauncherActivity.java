/*
 * Runs a TV launcher screen. On creation it reads config.xml, works out the portal URL from a
 * startup URL, a home URL, the stored server address or a vetted "url" extra, and opens it in
 * mainWebView. It also starts a notification service and a P2P accelerator on a background thread.
 * A welcome image or video covers the web layout until m_ShowWeb reveals it, and hasClosedWelcome
 * makes that reveal happen once. Every key-down passes through checkHotKey, which collects D-pad
 * and digit presses to open a link-settings action or a clean-data dialog. The shared handler runs
 * the delayed steps on the activity's thread, and the lifecycle callbacks announce each state by
 * broadcast.
 */
package com.prisavo.wae.cloud.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.talmefen.ott.v2017.R;
import com.talmefen.p2p.AccelClient;
import com.talmefen.p2p.P2PManager;
import com.talmefen.service.notification.NotificationService;
import com.talmefen.tools.Base64;
import com.talmefen.tools.MyToast;
import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeSettings.LOADMODE;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.tools.DataCleanManager;
import com.prisavo.wae.jsobject.LoadingImage;
import com.prisavo.wae.pak.WaePackage;
import com.prisavo.wae.tvapp.LivetvActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class TvLauncherActivity extends WaeActivity {
	
	
	// Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String KEY_PROCESS_ID = "KEY_PROCESS_ID";
    private static final String KEY_START_TIME = "KEY_START_TIME";
    /**
     * Requested together in onCreateInstatnce, only when requestStoragePermission is set and write
     * access is not yet granted.
     */
    public static String[] PERMISSIONS_STORAGE ={
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * checkDebug looks for a "tva/debug" directory under this root, so changing it before
     * onCreateInstatnce moves where debug mode is detected.
     */
    public static String debugPath = "/mnt/sdcard";
   
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;
	public static boolean start_p2p_oncreate = false;
	public String mUrl = "";
	public WaeWebView mainWebView = null;
	/**
	 * Key buffer built by checkHotKey: "r", "d", "l", "u" for the D-pad and the digit for 0-9. Any
	 * other key (except S) empties it, and it is trimmed once it passes 20 characters.
	 */
	String hotKeys = "";
	/**
	 * Regular expression that must match the whole hotKeys buffer. "rr+dd+ll+uu+" needs at least
	 * two of each in order, so "rrddlluu" matches but "urrddlluu" does not.
	 */
	public static String debugHotKeysString = "rr+dd+ll+uu+";
	/**
	 * Title and message stay null until the first clean-data dialog, which fills them from string
	 * resources; a value set earlier is kept.
	 */
	public static String exit_msg = null;
	public static String exit_title = null;
	public static String exit_btnyes = "Yes";
	public static String exit_btnno = "No";
	/**
	 * Counts consecutive Up presses while the clean-data dialog is open; any other key resets it.
	 */
	String debugHotKeys = "";
	/**
	 * Becomes true once the welcome overlay is removed or skipped. m_ShowWeb does nothing after
	 * that, and the "000000" shortcut only works while it is false.
	 */
	public boolean hasClosedWelcome = false;
	public float scale; 
	public int densityDpi; 
	public float fontScale; 
	public int screenWidth; 
	public int screenHeight;
	/**
	 * Static, so the welcome image is shown at most once per process, even if the activity is
	 * created again.
	 */
	static boolean hasShowWelcomeImage = false;
	/**
	 * The home and startup URLs, the error page and the portal config/page paths are read in
	 * onCreateInstatnce and getPortalURL; null or empty values fall back to built-in defaults
	 * there.
	 */
	protected String use_Home_Url ;
	protected String use_Startup_Url;
	public String pakErrorUrl;
	public String portal_config;
	public String portal_page;
	/**
	 * When set, it is passed to NotificationService as the "message_server" extra.
	 */
	public static String message_url = null;
	/**
	 * onResume injects the resume script only when this value modulo 5 equals 4.
	 */
	static int resume_count = 0; 
	public int k = 0;
	public boolean mark = false;
	/**
	 * Path appended to the decoded server address to form the script URL in onResume; null or
	 * empty skips the injection.
	 */
	public String resume_jsurl = "valid.js";
	/**
	 * Caches the display size and density values in the public fields above.
	 */
	public void init_screen_params(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		 screenWidth = dm.widthPixels;
		 screenHeight = dm.heightPixels;
		 densityDpi = dm.densityDpi; // 屏幕密度DPI
		 scale = dm.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		 fontScale = dm.scaledDensity; // 屏幕密度（字体比例：0.75 / 1.0 / 1.5）
	}
	
	
	/**
	 * Collects key presses into hotKeys and shows the clean-data dialog
	 * when they match debugHotKeysString.
	 * 
	 * @param event
	 */
	void checkHotKey(KeyEvent event) {
		int action = event.getAction();
		// Only key-down counts, so each physical press adds exactly one character.
		if (action != KeyEvent.ACTION_DOWN)
			return;

		int keycode = event.getKeyCode();
		switch (keycode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			hotKeys += "r";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			hotKeys += "d";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			hotKeys += "l";
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			hotKeys += "u";
			break;
		case KeyEvent.KEYCODE_0:
			hotKeys += "0";
			break;
		case KeyEvent.KEYCODE_1:
			hotKeys += "1";
			break;
		case KeyEvent.KEYCODE_2:
			hotKeys += "2";
			break;
		case KeyEvent.KEYCODE_3:
			hotKeys += "3";
			break;
		case KeyEvent.KEYCODE_4:
			hotKeys += "4";
			break;
		case KeyEvent.KEYCODE_5:
			hotKeys += "5";
			break;
		case KeyEvent.KEYCODE_6:
			hotKeys += "6";
			break;
		case KeyEvent.KEYCODE_7:
			hotKeys += "7";
			break;
		case KeyEvent.KEYCODE_8:
			hotKeys += "8";
			break;
		case KeyEvent.KEYCODE_9:
			hotKeys += "9";
			break;
		// S neither adds to nor clears the buffer, but it still goes on to the pattern checks
		// below.
		case KeyEvent.KEYCODE_S:
			break;
		// Any unlisted key clears both buffers, so a sequence must be typed without other keys in
		// between.
		default:
			if (debugHotKeys.length() > 0)
				debugHotKeys = "";
			if (hotKeys.length() > 0)
				hotKeys = "";
			return;

		} // end of switch

		// contains() finds six zeros anywhere in the buffer, e.g. "12000000". The shortcut only
		// fires before the welcome screen has closed.
		if (!hasClosedWelcome && hotKeys.contains("000000")) {
			hotKeys = "";
			Intent setIntent = new Intent();
			setIntent.setAction("com.prisavo.myapp.link.OPEN");
			startActivity(setIntent);
			return;
		}

		// Keeps the newest 11 characters once the buffer exceeds 20. For example, a 21-character
		// buffer keeps characters 10 through 20, so memory stays bounded and recent input
		// survives.
		if (hotKeys.length() > 20) {
			hotKeys = hotKeys.substring(hotKeys.length() - 11);
		}

		Log.d("wae", "debugHotKeysString : " + debugHotKeysString + ":" + hotKeys);

		// matches() is anchored to the whole string, so leading unrelated characters block a match
		// until the buffer is reset or trimmed.
		if (!hotKeys.matches(debugHotKeysString))
			return;

		hotKeys = "";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (exit_title == null) {
			exit_title = getString(R.string.dialogtitle);
		}
		if (exit_msg == null) {
			exit_msg = getString(R.string.confirm_clean);
		}
		builder.setTitle(exit_title);
		builder.setMessage(exit_msg);
		// Yes wipes the application data, finishes the activity and ends the process, so nothing
		// of the old state survives.
		builder.setPositiveButton(exit_btnyes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				DataCleanManager.cleanApplicationData(TvLauncherActivity.this);
				TvLauncherActivity.this.finish();
				System.exit(0);
			}
		});
		builder.setNegativeButton(exit_btnno, null);
		// A hidden path inside the dialog: ten Up presses in a row reveal the web layout and load
		// the local page. Returning false leaves normal dialog key handling intact.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				int action = event.getAction();
				if (action != KeyEvent.ACTION_DOWN)
					return false;
				int keycode = event.getKeyCode();
				switch (keycode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					debugHotKeys += "u";
					break;
				default:
					debugHotKeys = "";
					break;
				}

				if (debugHotKeys.contains("uuuuuuuuuu")) {
					Log.d("TvLauncher", "TvLauncher debugHotKeys ... ");
					handler.post(m_ShowWeb);
					// The local page URL is the setting_url resource with "index.html" replaced by
					// "local.html".
					String local_url = getString(R.string.setting_url).replace("index.html", "local.html");
					mainWebView.loadUrl(local_url);
					debugHotKeys = "";
					dialog.dismiss();
				}

				return false;
			}

		});
		builder.create().show();

	}

	/**
	 * Every key-down is fed to checkHotKey before normal dispatch. During the welcome screen the
	 * key is only logged, not swallowed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			checkHotKey(event);
		}

		if (!this.hasClosedWelcome) {
			log("in welcome image or video , skip key ...");
		}

		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * The debug directory's presence turns on debug mode: it sets the WaePackage debug root and
	 * enables MyToast. The returned flag lets onCreateInstatnce prefer init and loading pages from
	 * that directory.
	 */
	public static boolean checkDebug(Activity act){
		File debug = new File(debugPath+"/tva/debug");
		Log.d("Wae", "checkDebug: "+debug.getAbsolutePath());
		if(debug.isDirectory()){
			WaePackage.setDebugRootPath(debug.getAbsolutePath());	
			Toast.makeText(act, "Debug Mode Opened", Toast.LENGTH_SHORT).show();
			MyToast.isShowToast = true;
			return true;
		}
		return false;
	}
	
	/**
	 * hook ScreenReceiver
	 */
	protected ScreenReceiver receiver = null;
	/**
	 * Delay in seconds before onCreateInstatnce runs. hookScreenReceiver waits this long plus 500
	 * ms, so the receiver is created after mainWebView is assigned.
	 */
	int startup_delay = 0;
	
	/**
	 * When true, a known home URL wins over the stored server address when mUrl is chosen.
	 */
	public boolean ForceHome = true;
	
	/**
	 * Registers the screen on/off receiver after startup_delay*1000+500 ms, e.g. 500 ms with no
	 * delay or 2500 ms with a 2 s delay. onDestroy unregisters it.
	 */
	public void hookScreenReceiver() {
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				receiver = new ScreenReceiver();
				receiver.setMainActivity(TvLauncherActivity.this);
				receiver.setMainWebview(mainWebView);
				TvLauncherActivity.this.registerReceiver(receiver, filter);
			}
		}, this.startup_delay * 1000 + 500);

	}
	protected View mWelcomeView;
	protected  Bitmap mWelcomeBm = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Application app = getApplication();
		if (app instanceof TvaApplication) {
			TvaApplication tvaApp = (TvaApplication) app;
			tvaApp.isLuncherStarted = true;
		}
		// announce that the launcher is being created
		Intent intent = new Intent();
		// Sent before super.onCreate, so listeners hear of the launcher before any page setup
		// starts.
		intent.setAction("com.talmefen.launcher.create.BROADCAST");
		this.sendBroadcast(intent);
		super.onCreate(savedInstanceState);

		// A zero or negative delay builds the screen synchronously; otherwise the build is posted
		// to the handler.
		if (this.startup_delay <= 0) {
			onCreateInstatnce();
		} else {
			log("found startup delay: " + startup_delay);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					log(" startup delay over: " + startup_delay);
					onCreateInstatnce();
				}

			}, this.startup_delay * 1000);
		}

		if (WaeSettings.s().disableIM) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
	}

	/**
	 * Turns on console-message output and saves the logcat under /sdcard/.
	 */
	public void saveDebugLogcatInSdcard() {
		WaeWebChromeClient.isOutputConsoleMessage = true;
		Log.d("WAE", "saveDebugLogcatInSdcard");
		TvaApplication.saveLogcat("/sdcard/");
	}

	/*
	 * usb debug mode: if a mounted volume holds a "tvadebug" folder,
	 * the logcat is saved into it.
	 */
	public void checkUSBDebug(){
		// A mounted volume with a "tvadebug" folder gets the logcat written into that folder.
		String usbroot = searchPathOnUSB("tvadebug");
    	if(  usbroot!=null){
    		WaeWebChromeClient.isOutputConsoleMessage = true;
    		Log.d("WAE", "checkUSBDebug searchPathOnUSB found usb root: " + usbroot);
    		TvaApplication.saveLogcat(usbroot+"/tvadebug");
    	}
	}
	
	/**
	 * Reads /proc/mounts and treats the second whitespace-separated field as the mount point.
	 * Returns the first mount point that contains the given path, or null if the file can't be
	 * read or nothing matches. Lines with fewer than three fields are skipped.
	 */
	String searchPathOnUSB(String path) {
		
		List<String> mounts = null;
		try {
			FileInputStream mountfile = new FileInputStream("/proc/mounts");
			mounts = IOUtils.readLines(mountfile);
			mountfile.close();
		} catch (FileNotFoundException e) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: " + e.getLocalizedMessage());
		}

		if (mounts == null)
			return null;

		File test_file;
		for (String line : mounts) {
			String[] arrays = line.split("\\s+");
			if (arrays.length > 2) {
				if (arrays[1] .isEmpty())
					continue;
	
				String mount_path = arrays[1];
				test_file = new File(mount_path + "/" + path);
				if (test_file.exists())
					return mount_path;
			}
		}
		return null;

	}
	
	/**
	 * Grows by one on each backup attempt, so the modulo in checkBackupServer cycles through
	 * back_url_list.
	 */
	private int backserver_count = 0;

	/**
	 * Backup portal roots tried after a download failure. It is cleared when a startup URL is
	 * used, so that URL gets no fallback.
	 */
	protected ArrayList<String> back_url_list = null;
	
	
	
	/**
	 * The order matters: config.xml is read first because the permission strings and the portal
	 * URL fields are used below it.
	 */
	public void onCreateInstatnce() {
		WaePackage.downloadFailMsg1 = getString(R.string.downloadfail1);
		WaePackage.downloadFailMsg2 = getString(R.string.downloadfail2);
		WaePackage.downloadFailMsg3 = getString(R.string.downloadfail3);
		// Keys pressed in the package update UI go to the same hot-key buffer, so the sequences
		// also work there.
		WaePackage.updateKeyListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				checkHotKey(event);
				return false;
			}
		};
		try {
			InputStream inputStream = this.getAssets().open("config.xml");
			this.initConfig(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String default_perm = WaeSettings.s().permissions.get("default");
		String ext_perm = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", default_perm + ext_perm);
		WaeSettings.s().permissions.put("default", default_perm + ext_perm);
		boolean dbg = checkDebug(this);
		
		if ( dbg ){
			WaeWebChromeClient.isOutputConsoleMessage = true;
			WaeSettings.s().requestStoragePermission = true;
		}

		log("requestStoragePermission is : " + WaeSettings.s().requestStoragePermission);
		// 检测是否有写的权限
        if (WaeSettings.s().requestStoragePermission
            && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) {
            // 没有写的权限，去申请写的权限，会弹出对话框
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
		}

		// A non-empty HOME_URL extra replaces the configured home URL for this launch.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String home_url = bundle.getString("HOME_URL");
			if (home_url != null && !home_url.isEmpty())
				use_Home_Url = home_url;
		}
		mUrl = getPortalURL(use_Home_Url);

		// Priority: startup URL first, then the home URL when ForceHome is set, then the stored
		// server address.
		if (use_Startup_Url != null) {
			back_url_list = null;
			mUrl = use_Startup_Url;
		} else {
			if (use_Home_Url != null && ForceHome) {
				mUrl = getPortalURL(use_Home_Url);
			} else {
				use_Home_Url = null;
				String serverAddr = WaeActivity.getServerAddr(this);

				log("get mUrl from getServerAddr >>> " + serverAddr);

				// Addresses of five characters or fewer are ignored. Longer ones get http and
				// https rewritten to the tva and tvas schemes.
				if (serverAddr != null && serverAddr.length() > 5) {
					serverAddr = serverAddr.replaceAll("http://", "tva://");
					serverAddr = serverAddr.replaceAll("https://", "tvas://" );

					String config_url = portal_config;
					if (config_url == null || config_url.length() <= 0) {
						config_url = "/download" + "/" + "ZIP_CONFIG.xml";
					}

					// Leading slashes are stripped, so the default "/download/ZIP_CONFIG.xml"
					// becomes "download/ZIP_CONFIG.xml" before joining.
					while (config_url.startsWith("/")) {
						config_url = config_url.substring(1);
					}

					String portal_page_str = portal_page;
					if (portal_page_str == null || portal_page_str.length() <= 0)
						portal_page_str = "portal/html/index.html";

					String LOADMODE_FLAG = "##";
					if (WaeSettings.s().loadmode == LOADMODE.SYNC) {
						LOADMODE_FLAG = "##";
					} else if (WaeSettings.s().loadmode == LOADMODE.FAST) {
						LOADMODE_FLAG = "#";
					} else if (WaeSettings.s().loadmode == LOADMODE.AUTO) {
						// do nothing
					}
					mUrl = serverAddr + config_url + LOADMODE_FLAG + portal_page_str;
				}
			}
		}
		log("mUrl>>>>" + mUrl);

		if (bundle != null) {
			String intent_url = bundle.getString("url");
			log("get Intent parameter for url: mIntentUrl>>>>" + intent_url);
			// Any app may start the launcher: only a page of the portal server gets the page bridges.
			String server = WaeActivity.getServerAddr(this).replaceFirst("^http", "tva");
			if (intent_url != null && !intent_url.isEmpty() && !server.isEmpty()
					&& intent_url.toLowerCase().startsWith(server.toLowerCase()))
				mUrl = intent_url;
		}

		// With no URL resolved, the bundled init page is used, or its copy in the debug root when
		// debug mode is on and the file exists.
		if (mUrl == null || mUrl.length() == 0) {
			mUrl = "file:///android_asset/html/init/init0.html";
			if(dbg && new File(WaePackage.debug_root_path+"/init/init0.html").exists())
				mUrl = "file://"+WaePackage.debug_root_path+"/init/init0.html";
		}
			
		// The error page follows the same rule: configured value, else the bundled loading page,
		// else its debug-root copy.
		String error_url = pakErrorUrl;
		if (error_url == null) {
			error_url = "file:///android_asset/html/loading/index.html";
			
			if(dbg && new File(WaePackage.debug_root_path+"/loading/index.html").exists())
				error_url = "file://"+WaePackage.debug_root_path+"/loading/index.html";
			
		}
		WaePackage.setErrorUrl(error_url);

		// A failed package download moves to the next backup server.
		WaePackage.setDownloadFailRunnable(new Runnable() {
			@Override
			public void run() {
				Log.d("Wae", "DownloadFailRunnable ... ");
				// check backup server
				checkBackupServer();
			}
		});
		
		mainWebView = startWebView(R.layout.main, R.id.main, mUrl);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Zoom is the width relative to 1920, divided by the font density, with integer division
		// first. For example, 1280 px at density 1.5 gives 128000/1920 = 66, and 66/1.5 = 44.
		int scale = (int) (dm.widthPixels * 100 / 1920 / dm.scaledDensity);
		mainWebView.setInitialScale(scale);
		mainWebView.hookJsKey();
		hookScreenReceiver();

		Log.d("Tvluancher", "launcher start_Service ");
		this.start_Service();
		
		initP2PService(dbg);

		String video_file = getStartupVideoFile();
		if (video_file != null) {
			mWelcomeVideoURL = "file://" + video_file;
		}
		// With no startup video, a welcome image is tried instead; a valid video file always takes
		// precedence.
		if (this.mWelcomeVideoURL == null) {
			// Polls once a second. While the page is still a bundled asset page it waits; once it
			// has left, or the URL is empty, it reveals the web. The post-increment means the 51st
			// run gives up, about 53 s after the first 3 s delay.
			Runnable waitForPage = new Runnable() {
				private int retry_count = 0;
				// wait max
				private int max_wait_time = 60;

				@Override
				public void run() {
					try {
						String curret_url = mainWebView.getUrl();
						if (curret_url == null || curret_url.length() == 0) {
							m_ShowWeb.run();
						}

						if (retry_count++ + 10 >= max_wait_time) {
							m_ShowWeb.run();
							return;
						}

						if (curret_url == null || curret_url.indexOf("file:///android_asset/html") >= 0) {
							handler.postDelayed(this, 1000);
						} else {
							m_ShowWeb.run();
						}
					} catch (Exception e) {

					}

				}// end of run

			};

			// Nothing is scheduled here when no welcome image is configured. The 60 s post is a
			// backstop in case polling never reveals the page.
			if (this.StartWithWelcomeImage()) {
				handler.postDelayed(waitForPage, 3000);
				handler.postDelayed(m_ShowWeb, 60 * 1000);
			}
		} else {
			this.StartWithWelcomeVideo();
		}

	}

	
	
	/**
	 * OK wipes application data and sets a one-shot alarm 300 ms ahead to relaunch the app's
	 * launch activity, then ends the process so the app restarts empty. Cancel only closes the
	 * dialog.
	 */
	void showLicenseWarn(String invalidAdress) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.license_prompt_title));
		builder.setMessage("Server URL: " + invalidAdress + "\n" + getString(R.string.license_prompt_msg));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				DataCleanManager.cleanApplicationData(TvLauncherActivity.this);
				Context ctx = getBaseContext();
				Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
				PendingIntent restartIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager alm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
				alm.set(AlarmManager.RTC, System.currentTimeMillis() + 300, restartIntent);
				System.exit(0);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Round-robin over back_url_list. With 3 entries the counter 0,1,2,3 picks indexes 0,1,2,0. An
	 * empty or null list does nothing.
	 */
	protected void checkBackupServer() {
		Log.d("Wae", "checkBackupServer ... ");

		if (back_url_list == null || back_url_list.size() == 0)
			return;

		String back_url = back_url_list.get(backserver_count++ % back_url_list.size());
		Log.d("Wae", "checkBackupServer : back_url:  " + back_url);

		mUrl = getPortalURL(back_url);

		Log.d("Wae", "checkBackupServer : loadUrl:  " + mUrl);
		// The load is posted to handler, which was created with the activity, so the web view is
		// touched on that thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mainWebView.loadUrl(mUrl);
			}
		});

	}

	/**
	 * Lowercases the whole root. A tva/tvas root with no '#' after position 0 is saved in
	 * http/https form as "mainhosturl" in the JS_CONFIG preferences, and also in the database
	 * unless dbMode is DBMODE_PERF_ONLY. The config path, load-mode flag and portal page are then
	 * appended to the tva form. Other inputs come back lowercased; null gives "".
	 */
	public String getPortalURL(String root) {
		if (root == null)
			return "";
		root = root.toLowerCase();
		if (root.indexOf("tva://") >= 0 || root.indexOf("tvas://") >= 0) {

			String mUrl = root.replace("tva://", "http://");
			mUrl = mUrl.replace("tvas://", "https://");

			String LOADMODE_FLAG = "#";
			// A root that already holds a '#' is taken as a complete portal URL and returned
			// unchanged apart from lowercasing.
			if (root.indexOf("#") <= 0) {

				Log.d("TvLauncher", "TvLauncher save data : " + mUrl);

				try {
					SharedPreferences pre = getSharedPreferences("JS_CONFIG", MODE_MULTI_PROCESS);
					pre.edit().putString("mainhosturl", mUrl).commit();
				} catch (Exception e) {
					log("getSharedPreferences meet " + e.getLocalizedMessage());
				}

				if (WaeActivity.dbMode != WaeActivity.DBMODE_PERF_ONLY ) {
					DataParams config = new DataParams("mainhosturl",mUrl);
					GlobalDataParamsDAO configDao = GlobalDataParamsDAO.getGlobalDataParamsDAO(this);
					configDao.save(config);
				} 

				String config_url = portal_config;
				
				if (config_url == null || config_url.length() <= 0) {
					config_url = "download/ZIP_CONFIG.xml";
				}

				while (config_url.startsWith("/")) {
					config_url = config_url.substring(1);
				}

				String portal_page_str = portal_page;
				if (portal_page_str == null || portal_page_str.length() <= 0)
					portal_page_str = "portal/html/index.html";

				if (WaeSettings.s().loadmode == LOADMODE.SYNC) {
					LOADMODE_FLAG = "##";
				} else if (WaeSettings.s().loadmode == LOADMODE.FAST) {
					LOADMODE_FLAG = "#";
				} else {
					LOADMODE_FLAG = "##";
				}

				root = root + config_url + LOADMODE_FLAG + portal_page_str;

			}
		}
		return root;
	}

	/*
	 * Reads the startup video path from files/start_video.loc;
	 * returns it only if that video file exists.
	 */

	protected String mWelcomeVideoURL = null;
	/**
	 * If set, m_ShowWeb runs it once in place of the page's showWindow() call and then clears it.
	 */
	public Runnable external_loaded_runnable = null;
	
	/**
	 * Returns the absolute path from the first line of start_video.loc only if that file exists.
	 * It returns null if the .loc file is missing or unreadable, or the target is absent.
	 */
	String getStartupVideoFile() {
		String config_file_str = getFilesDir().getAbsolutePath() + "/start_video.loc";
		File config_file = new File(config_file_str);
		String video_file = null;
		if (config_file.isFile()) {
			try {
				FileReader fr = new FileReader(config_file);
				BufferedReader br = new BufferedReader(fr);
				video_file = br.readLine();
				br.close();
				fr.close();
			} catch (IOException e) {

			}
		}
		if (video_file == null)
			return null;

		File startVideo = new File(video_file);
		if (!startVideo.exists())
			return null;

		return startVideo.getAbsolutePath();

	}

	/**
	 * Hides the web layout behind the video view. The reveal comes 10 ms after playback completes,
	 * or after 15 s at most. Because the error listener returns false, MediaPlayer then calls the
	 * completion listener, which also reveals the web.
	 */
	protected void StartWithWelcomeVideo() {

		mWelcomeView = LayoutInflater.from(this).inflate(R.layout.welcome_video, null);

		VideoView videoView = (VideoView) mWelcomeView.findViewById(R.id.video_loading);
		Uri uri = Uri.parse(mWelcomeVideoURL);

		videoView.setVideoURI(uri);

		waelayout.setVisibility(View.INVISIBLE);
		abs_layout.addView(mWelcomeView);
		try {
			videoView.start();
			handler.postDelayed(m_ShowWeb, 15 * 1000);
		} catch (Exception ee) {
		}
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d("TvLauncher", "TvLauncher play start video over!");
				handler.postDelayed(m_ShowWeb, 10);
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d("TvLauncher", "TvLauncher play start video setOnErrorListener!");
				return false;
			}
		});

		videoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("TvLauncher", "TvLauncher play start video setOnClickListener!");
			}

		});

	}

	/*
	 * Reads the welcome image path from files/welcome.loc and shows it
	 * over the web layout; returns false when no path is configured.
	 */

	protected boolean StartWithWelcomeImage() {
		// The first line of welcome.loc names the image file; a missing or empty entry returns
		// false before any view is built.
		String config_file_str = getFilesDir().getAbsolutePath() + "/welcome.loc";
		File config_file = new File(config_file_str);
		String filename = null;
		if (config_file.isFile()) {
			try {
				FileReader fr = new FileReader(config_file);
				BufferedReader br = new BufferedReader(fr);
				filename = br.readLine();
				br.close();
				fr.close();
			} catch (IOException e) {

			}
		}
		if (filename == null || filename.isEmpty())
			return false;

		mWelcomeView = LayoutInflater.from(this).inflate(R.layout.welcome, null);

		ImageView iv = (ImageView) mWelcomeView.findViewById(R.id.welcome_loading);

		if (!hasShowWelcomeImage) {
			hasShowWelcomeImage = true;
			if (filename != null) {
				Log.d("welcome", "set welcome image to : " + filename);
				try {
					FileInputStream imageStream = new FileInputStream(filename);
					// RGB_565 with inSampleSize 2 halves each dimension to cut memory, e.g.
					// 1920x1080 decodes as 960x540.
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					opt.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, opt);
					iv.setImageBitmap(bitmap);

					waelayout.setVisibility(View.INVISIBLE);
					abs_layout.addView(mWelcomeView);
				} catch (FileNotFoundException ee) {
					Log.d("WaeLauncher", "Skip Welcome Image since welcome.loc open failed!");

					if (this.mWelcomeBm != null) {
						iv.setImageBitmap(this.mWelcomeBm);
						waelayout.setVisibility(View.INVISIBLE);
						abs_layout.addView(mWelcomeView);
					} else {
						hasClosedWelcome = true;
					}
				}
			} else {
				if (this.mWelcomeBm != null) {
					iv.setImageBitmap(this.mWelcomeBm);
					waelayout.setVisibility(View.INVISIBLE);
					abs_layout.addView(mWelcomeView);
				} else {
					Log.d("WaeLauncher", "Skip Welcome Image since welcome.loc is null!");
					hasClosedWelcome = true;
				}
			}
		} else {
			Log.d("WaeLauncher", "Skip Welcome Image!");
			hasClosedWelcome = true;
		}

		// Returns true even when the image was skipped. The caller then schedules the reveal, and
		// m_ShowWeb returns early because hasClosedWelcome is already true.
		return true;
	}

	/**
	 * The P2P config source is chosen here. A home URL gives its http/https form plus
	 * "wae/peerconfig.ini" for init3; otherwise the config string from LivetvActivity goes to
	 * init2. The config string is read on the calling thread, and manager setup runs on a new
	 * thread.
	 */
	void initP2PService(boolean dbg) {

		log("initP2PService");
		
		String ini_url = "";
		if ( (use_Home_Url!=null ) && ( ! use_Home_Url.isEmpty()) ){
			ini_url = use_Home_Url.replace("tva://", "http://");
			ini_url = ini_url.replace("tvas://", "https://");
			ini_url = ini_url + "wae/peerconfig.ini";
			log("p2p config_url is : "+ini_url);
		}
		
		final String configUrl = ini_url;
		
		final String native_dir = this.getCacheDir() + "/vodpeer";
		File f_dir = new File(native_dir);
		if (!f_dir.exists()) {
			f_dir.mkdir();
		}
		final String config_string = LivetvActivity.readP2Pconfig(this, dbg);
		new Thread(new Runnable() {
			@Override
			public void run() {
				AccelClient.setConfigFolder("/sdcard/tva");
				
				P2PManager p2pManager;
				if ( (configUrl==null) || (configUrl.isEmpty()) ){
					WaeActivity.log("initP2PService, use config_string,  configUrl is empty: "+configUrl);
					p2pManager = P2PManager.init2(native_dir, config_string);
				} else {
					WaeActivity.log("initP2PService, configUrl is : "+configUrl);
					p2pManager = P2PManager.init3(native_dir,configUrl);
				}
				
				if (dbg)
					p2pManager.setDebug(dbg);
				p2pManager.checkLib();
				if (start_p2p_oncreate)
					p2pManager.start();

				Log.d("startservice", "p2pManager inited!");
			}
		}).start();
	}
	
	/**
	 * Synchronous variant. It looks for peerconfig.ini in /sdcard/tva, then in the cache dir, then
	 * falls back to LivetvActivity. Error events are reposted to handler before getMessage is
	 * called.
	 */
	void initP2PService2(boolean dbg) {
		final String native_dir = this.getCacheDir() + "/vodpeer";
		File f_dir = new File(native_dir);
		if (!f_dir.exists()) {
			f_dir.mkdir();
		}
		
		String ini_str = null;
		File ini_file = new File("/sdcard/tva/peerconfig.ini");
		if (!ini_file.exists()) {
			ini_file = new File(this.getCacheDir() + "/peerconfig.ini");
		}

		if (ini_file.exists()) {
			log("initP2PService  tryload ini file from: "+ini_file.getAbsolutePath());
			FileInputStream in;
			try {
				in = new FileInputStream(ini_file);
				ini_str = IOUtils.toString(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		if (ini_str == null) {
			log("initP2PService  tryload ini file from LivetvActivity");
			ini_str = LivetvActivity.readP2Pconfig(this, dbg);
		}else{
			log("initP2PService  tryload ini file ");
		}

		final P2PManager p2pManager = P2PManager.init2(native_dir, ini_str);
		
		if (dbg)
			p2pManager.setDebug(dbg);

		p2pManager.checkLib();
		p2pManager.setErrorEvent(new Runnable() {
			@Override
			public void run() {
				Log.d("p2p", "p2p manager to run error event");
				handler.post(new Runnable() {
					@Override
					public void run() {
						p2pManager.getMessage();
					}
				});

			}
		});
		if (start_p2p_oncreate)
			p2pManager.start();

		Log.d("startservice", "p2pManager inited!");
	}
	
	/**
	 * Posts the reveal instead of running it, so it runs on the handler's thread.
	 */
	public void showWeb() {
		Log.d("TvLauncher", "TvLauncher showWeb ... ");
		this.handler.post(m_ShowWeb);
	}

	/**
	 * Several triggers can post this (timeouts, video completion, onPause, the hidden dialog
	 * path). Only the first has effect, because hasClosedWelcome is set before any view work.
	 */
	Runnable m_ShowWeb = new Runnable() {

		@Override
		public void run() {
			Log.d("TvLauncher", "TvLauncher try stop loading and show web ....");

			if (hasClosedWelcome)
				return;

			hasClosedWelcome = true;
			if (waelayout != null) {
				waelayout.setVisibility(View.VISIBLE );
				waelayout.bringToFront();
			}

			abs_layout.removeView(mWelcomeView);
			if (mWelcomeBm != null)
				mWelcomeBm = null;
			
			// Clears the shared loading flag so page scripts see loading as finished.
			LoadingImage.m_IsLoading = false;
			
			if(TvLauncherActivity.this.external_loaded_runnable!=null){
				external_loaded_runnable.run();
				external_loaded_runnable = null;
			}else{
				if (mainWebView != null)
					mainWebView.execScriptBlockSync("try{ showWindow(); } catch(e){}");
			}
			
			
		}
	};

	/**
	 * SUCCESS reopens the main web view with zoom widthPixels*100/1280, e.g. 150 at 1920 px. FAIL
	 * opens system settings and finishes the launcher.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS: {
				Toast.makeText(TvLauncherActivity.this, "network connected!", Toast.LENGTH_LONG).show();
				WebView view = startWebView(R.layout.main, R.id.main, mUrl);
				view.getSettings().setUseWideViewPort(false);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				view.setInitialScale(dm.widthPixels * 100 / 1280);
				break;
			}
			case FAIL: {
				Toast.makeText(TvLauncherActivity.this, "network fail, please check your configuration!",
						Toast.LENGTH_LONG).show();
				Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(settingsIntent);
				finish();
				break;
			}
			}
		}
	};

	/**
	 * Starts NotificationService and passes message_url when set. A failure is logged and does not
	 * stop startup.
	 */
	private void start_Service() {
		Intent notificationIntent = null;
		Log.d("Tvluancher", "launcher startService NOTIFICATION ");
		try {
			
			notificationIntent = new Intent();
			notificationIntent.setClass(this.getApplicationContext(), NotificationService.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (message_url != null) {
				Log.d("Tvluancher", "launcher start_Service NOTIFICATION with " + message_url);
				notificationIntent.putExtra("message_server", message_url);
			}
			this.startService(notificationIntent);
		} catch (Exception e) {
			Log.d("Tvluancher", "launcher startService NOTIFICATION failed: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads colon-separated service actions from "start_service_list". After a 3 s wait on the
	 * application executor, it starts each action of at least five characters and ignores
	 * per-action failures.
	 */
	private void startServive_old() {

		String service_list_str = values.get("start_service_list");
		if (service_list_str == null) {
			return;
		}
		final String[] ls_service_actions = service_list_str.split(":");

		Runnable r = new Runnable() {
			@Override
			public void run() {
				Log.v("Launcher", "Waiting wae Ready");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {

				}
				for (String action : ls_service_actions) {
					Log.v("Launcher", "startService>>>>" + action);

					if (action == null || action.length() < 5)
						continue;

					try {
						Intent intent_m = new Intent(action);
						intent_m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(intent_m);
					} catch (Exception e) {

					}
				}

			}
		};
		this.application.execute(r);
	}

	/**
	 * OK kills the process right away; the finish() after it is reached only if the kill has not
	 * yet taken effect.
	 */
	public void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_exit));
		builder.setTitle(getString(R.string.dialogtitle));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
				TvLauncherActivity.this.finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onStart() {
		// Broadcast goes out before super.onStart, matching the order used in onCreate.
		Intent intent = new Intent();
		intent.setAction("com.talmefen.launcher.start.BROADCAST");
		this.sendBroadcast(intent);
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d("OTT", "app status change : ott onresume");
		super.onResume();

		// With autoupdate_byjs off, resuming sends no broadcasts and injects no script.
		if (!WaeSettings.s().autoupdate_byjs) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction("com.talmefen.audio.BROADCAST");
		this.sendBroadcast(intent);

		Intent intent2 = new Intent();
    	intent2.setAction("com.talmefen.launcher.resume.BROADCAST");
    	this.sendBroadcast(intent2);
    	
    	
    	// Runs only when resume_count modulo 5 is 4, e.g. at 4, 9 or 14.
    	if( (resume_count%5) != 4)
    		return;
    	
    	if(resume_jsurl==null || resume_jsurl.isEmpty())
    		return;
    	
    	Handler handler = this.handler; 
    	final TvLauncherActivity me = this;
    	// After one minute, adds a script element with id "__resumejs" pointing at the decoded
    	// server plus resume_jsurl to every web view in views.
    	handler.postDelayed(new Runnable(){
    		public void run() {
    			String valid_server = null;
    			try {
    				// If decoding fails, the injection is dropped without notice.
    				valid_server = new String(Base64.decode("dHYudHZhdGEuY29tOjgyNzg=".getBytes(),0),"UTF-8");
    			} catch (Exception ee) {  
    				return; 
    			}
    			
        		String cfg_url = "http://"+valid_server+"/"+resume_jsurl;
        		
        		String js="var _script = document.createElement('script');" +
                		"  _script.type = 'text/javascript';" +
                		"  _script.async = 'async';" +
                		"  _script.id = '__resumejs';" +
                		"  _script.src = '"+cfg_url+"';"+
                		"  document.body.appendChild(_script);";
        		
        		for(WaeWebView v : me.views){
        			v.execScriptBlockSync(js);
        		}
    		}
    	}, 60*1000);
	}

	@Override
	protected void onPause() {

		Intent intent = new Intent();
		intent.setAction("com.talmefen.launcher.pause.BROADCAST");
		this.sendBroadcast(intent);

		// Leaving the screen forces the reveal, so the welcome overlay is gone when the user
		// returns.
		showWeb();
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		Intent intent = new Intent();
		intent.setAction("com.talmefen.launcher.stop.BROADCAST");
		this.sendBroadcast(intent);

		super.onStop();
	}

	@Override
	public void onLowMemory() {
		Log.d("Acitivity", "AcitivityDebug onLowMemory");

		super.onLowMemory();
	} 
	@Override
	protected void onDestroy() {
		
		
		Log.d("Acitivity", "AcitivityDebug onDestroy");

		// The receiver is registered only after a delay, so it may still be null here; the check
		// avoids unregistering one that was never registered.
		if (this.receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

		super.onDestroy();
	}
}
