/*
 * Hosts web pages in WaeWebView instances inside layouts this activity owns, routes touch, wheel
 * and key input to them or to JavaScript-side listeners, and applies the back-key policy chosen in
 * WaeSettings. onCreate prepares the screen, sizing, close-broadcast receiver and render service
 * before any startWebView overload places a page; every overload ends by pushing the page onto the
 * head of views and showing it through showView, which sets topView. Key dispatch and back
 * handling both treat views.getFirst() as the current page and topView as whatever was shown last,
 * so code that adds or removes pages must keep both in step. Lifecycle callbacks forward pause and
 * resume to page scripts, and teardown releases pages, receivers and the render service.
 */
package com.prisavo.wae;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.talmefen.tools.Base64;
import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.tools.res.StringUtils;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.ProgressView;
import com.prisavo.wae.app.IOccurDoubleEventListener;
import com.prisavo.wae.app.WaeHtmlResDownloadService;
import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.UI.JTouchEvent;
import com.prisavo.wae.jsobject.UI.SoftInput;
import com.prisavo.wae.jsobject.UI.WaePopupWebView;
import com.prisavo.wae.jsobject.WAE.ActivityListener;
import com.prisavo.wae.uiAcceleration.IRender;
import com.prisavo.wae.uiAcceleration.RenderService;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

/**
 * WaeActivity 处理具体的webview交互行为
 */
public class WaeActivity extends ActivityGroup {

    /**
     * Tag used only by the hookWebView log lines.
     */
    private static String TAG = "hookWebView";
    public static final int DBMODE_DAO = 0;
    public static final int DBMODE_PERF_FIRST = 1;
    public static final int DBMODE_PERF_ONLY = 2;
    /**
     * Decides where getServerAddr looks for the host address; the default PERF_ONLY reads shared
     * preferences and never touches the DAO.
     */
    public static int dbMode = DBMODE_PERF_ONLY;
    /**
     * Pages hosted by this activity; startWebView pushes onto the head, so getFirst() is the
     * newest page that key fallback and onBackPressed act on, while the flipper path appends to
     * the tail instead.
     */
    public LinkedList<WaeWebView> views = new LinkedList<WaeWebView>();
    /**
     * Container that showView empties and refills; it is replaced on every
     * startWebView(LinearLayout, ...) call, so only the latest container is managed.
     */
    public LinearLayout waelayout = null;
    /**
     * Full-screen layout created in onCreate; the layout-id overload of startWebView places
     * inflated layouts in it and setDefaultScale scales it.
     */
    public AbsoluteLayout abs_layout = null;
    public WaeApplication application = null;
    /**
     * Configuration pairs filled by initConfig; updateZipData reads its ZIP_URL_CONFIG entry.
     */
    public HashMap<String, String> values = new HashMap<String, String>(10,1.0f);
    public int web_load_count = 0;
    /**
     * Binder from RenderService, set and cleared by the connection callbacks in
     * initUiAcceleration; null until the service is connected.
     */
    IRender render;
    ServiceConnection connection;
    public LinearLayout pic_flipper_layout;
    public static final String VIEWTAG_MOVEWITHHTML = "MOVEWITHHTML";
    /**
     * topView
     */
    public View topView;
    /**
     * Fills values from the stream through StringUtils.putAll; call it before updateZipData needs
     * ZIP_URL_CONFIG.
     */
    public void initConfig(InputStream is) {
        StringUtils.putAll(is, values);
    }

    public static String getServerAddr(Context context) {
        String s = null;
        if (dbMode == DBMODE_PERF_FIRST || dbMode == DBMODE_PERF_ONLY) {
            // MODE_MULTI_PROCESS makes the preference file be read again, so a value written by
            // another process is seen.
            SharedPreferences shares = context.getSharedPreferences("JS_CONFIG", Context.MODE_MULTI_PROCESS);
            s = shares.getString("mainhosturl", "");
        }

        // In PERF_ONLY mode an empty stored value is returned as it is, with no DAO fallback and
        // no slash added.
        if (dbMode == DBMODE_PERF_ONLY) {
            if (s != null && !s.isEmpty() && s.endsWith("/") == false)
                s += "/";
            return s;
        }

        // The DAO is reached in DAO mode or when the preference lookup gave nothing in PERF_FIRST
        // mode.
        if (dbMode == DBMODE_DAO || (s == null || s.length() <= 0)) {
            Log.w("TvaConfig", "getServerAddr use old mode, it just running for old system!!!");
            DataParams param = GlobalDataParamsDAO.getGlobalDataParamsDAO(context).find("mainhosturl");
            if (null != param) {
                s = param.value;
            }
        }
        // A missing value from every source becomes the empty string, never null.
        if (s == null || s.isEmpty()) {
            Log.d("TvaConfig", "getServerAddr null");
            return "";
        } else {
            if (s.endsWith("/") == false)
                s += "/";
            return s;
        }
    }

    /**
     * Debug logging that is silent unless WaeWebChromeClient.isOutputConsoleMessage is set, so
     * these messages follow the same switch as page console output.
     */
    public static void log(String msg){
        if(!WaeWebChromeClient.isOutputConsoleMessage){
            return;
        }
        Log.d("WaeActivity",msg);
    }


    /**
     * Replays a pending click on clickWebView; clickCount, clickEvent and clickWebView must
     * already hold that click when HANDLE_CLICK_TAG arrives. One click becomes a D-pad center down
     * and up with a click sound, two or more replay the three stored touch events.
     */
    public Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == HANDLE_CLICK_TAG){
                if(clickCount == 1){
                    playSoundEffect(AudioManager.FX_KEY_CLICK, KEY_AUDIO_VOLUME);
                    clickWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                    clickWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                    clickCount = 0;
                }else if(clickCount >= 2){

                    // While canHandleclick is false the replay is not done here; the same message
                    // is re-posted every 100 ms with clickCount unchanged, so this branch runs
                    // again until the flag turns true.
                    if (canHandleclick) {
                        // The flag is false only while the stored events are replayed and is set
                        // back to true right after.
                        isHandleClickByMyself = false;
                        clickWebView.dispatchTouchEvent(clickEvent[0]);
                        clickWebView.dispatchTouchEvent(clickEvent[1]);
                        clickWebView.dispatchTouchEvent(clickEvent[2]);

                        // Recycled events must not be dispatched again; resetting clickCount right
                        // after keeps a late message from reaching them.
                        clickEvent[0].recycle();
                        clickEvent[1].recycle();
                        clickEvent[2].recycle();

                        clickCount = 0;
                        isHandleClickByMyself = true;
                    }else{
                        log("double click will change to click and send delayed 100 millisecond");
                        uiHandler.sendEmptyMessageDelayed(HANDLE_CLICK_TAG, 100);
                    }

                }
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Offsets computed by setDefaultPadding; zero until it runs.
     */
    public int xpadding = 0;
    public int ypadding = 0;


    private static final int HANDLE_CLICK_TAG = 1;
    /**
     * Passed as the volume to playSoundEffect.
     */
    private static final int KEY_AUDIO_VOLUME = -1;

    /**
     * True only between onServiceConnected and onServiceDisconnected; releaseUiAcceleration
     * unbinds only when it is set.
     */
    boolean connected = false;
    public boolean isPaused = false;
    /**
     * -1 means the hourly check in checkJsUpdate has not been primed yet.
     */
    public long last_checkupdate_time = -1L;

    public ActivityListener pauseListener = null;
    public ActivityListener resumeListener = null;

    /**
     * Container of the flipper pages, set by startWebViewInFlipper and emptied in onDestroy.
     */
    private ViewGroup mWebViewAnimationContainer = null;
    //下面变量是动画效果用的，对应每个具体的webview
    public ArrayList<WaeWebView> WebViewContainerList = null;


    /**
     * Show counts keyed by view.toString(); show adds to a count, hide and remove take from it,
     * and the view is only hidden or removed when its count falls to one.
     */
    public HashMap<String,Integer> showAndHideViews = new HashMap<String,Integer>(10);
    /**
     * Views placed through show with a layer index; equality uses only the view, so one view
     * appears once, and bringOneToFront raises the one with the highest index.
     */
    private Set<ChildView> childViews = new HashSet<ChildView>();

    /**
     * Progress overlay holder, created or dropped by startWebView according to enableAdding.
     */
    public AddingView addingView = null;
    public int mTouchTimeSpaceInterval = 300;
    public long mKeySpacingInterval = 0L;

    private int clickCount = 0;
    MotionEvent[] clickEvent = new MotionEvent[3];
    public boolean isHandleClickByMyself = false;
    private boolean canHandleclick = true;
    private WebView clickWebView = null;

    public Hashtable<Integer, Message> keyEventGetterPool = new Hashtable<Integer,Message>(10);
    /**
     * When set and visible, receives every key event before topView and the page list.
     */
    public View HoldKeyView = null;

    GestureDetector gestureDetector  = null;
    /**
     * When set, dispatchTouchEvent sends all touches to the gesture detector instead of the view
     * tree.
     */
    public JTouchEvent jTouchEventGestureObj = null;
    /**
     * Receives touches that no view consumed, with coordinates corrected for the view scale.
     */
    public JTouchEvent jTouchEvent = null;
    /**
     * Receives mouse wheel scrolls in onGenericMotionEvent.
     */
    public JTouchEvent jTouchEventWheel = null;

    /**
     * Hotkey listeners held by weak reference, so a listener the caller stops holding is dropped
     * on the next press of its key.
     */
    HashMap<Integer,WeakReference<View.OnKeyListener>> hotkeyMap = new HashMap<Integer, WeakReference<View.OnKeyListener>>();
    long lastKeyMS = -1;
    /**
     * Time of the last touch or key in seconds since the epoch.
     */
    public long lastActivedSecond = -1;
    /**
     * Last key code and time used by the key repeat filter in dispatchKeyEvent.
     */
    int lastKeyCode = -1;
    long lastKeyDownMS = -1;

    /**
     * Cache for getRootView; stays null until the decor view yields a FrameLayout.
     */
    private FrameLayout frameLayout = null;

    /**
     * DO_NOTHING makes onBackPressed defer straight to the default behaviour.
     */
    public WaeSettings.BackAction backAction = WaeSettings.BackAction.DO_NOTHING;
    /**
     * Soft input shown for a page; onPause and onStop hide it and drop the reference.
     */
    public SoftInput mInput = null;

    @Deprecated
    private TextView getNoticeInfoTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setBackgroundDrawable(WidgetBackgroundUtil.getRadiusBackground(6, 6.0f, 0x99222222));
        textView.setTextSize(18.0f);
        textView.setSingleLine(true);
        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
        textView.setEnabled(false);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * Makes view the only child of waelayout unless it is already the focused child, then always
     * makes it topView and gives it focus so key events reach it.
     */
    public void showView(View view){
        if(waelayout.getFocusedChild() != view){
            waelayout.removeAllViews();
            // A view may have only one parent, and addView throws if it still has one, so it is
            // detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            waelayout.addView(view);
            view.setVisibility(View.VISIBLE);
        }
        topView = view;
        topView.setFocusable(true);
        topView.setFocusableInTouchMode(true);
        topView.requestFocus();
    }


    /**
     * Pads the root view so the remaining area keeps 16:9 after the configured TV paddings, with
     * integer math. Example: 1920x1200 with zero padding gives ratio 1.6, off = 1200 -
     * 1920*1080/1920 = 120, ypadding = 60; 2560x1080 gives off = 2560 - 1920 = 640, xpadding =
     * 320.
     */
    public void setDefaultPadding(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        log("Padding: window metrics size:  " + screenWidth + " x " + screenHeight);

        WaeSettings settings = WaeSettings.s();
        int paddingX = settings.Use_Padding_Compatiable_TVSize_PaddingX;
        int paddingY = settings.Use_Padding_Compatiable_TVSize_PaddingY;

        screenWidth = screenWidth - paddingX * 2;
        screenHeight = screenHeight - paddingY * 2;

        log("Padding: window metrics fixed " + screenWidth + " x " + screenHeight);
        double screenRatio = 0.0;
        // Paddings that use up the whole width or height leave the offsets unchanged.
        if(screenWidth > 0 && screenHeight > 0){

            screenRatio = screenWidth * 1.0 / screenHeight;

            int off = 0;
            this.xpadding = paddingX;
            this.ypadding = paddingY;
            if(screenRatio > (16.0/9.0)){
                off = screenWidth - ( screenHeight  * 1920 / 1080);
                this.xpadding = paddingX +  off /  2 ;
            }else if(screenRatio < (16.0/9.0)){
                off = screenHeight - ( screenWidth  * 1080  / 1920);
                this.ypadding = paddingY +  off /2;
            }

            // A LinearLayout root gets margins on all four sides; any other root gets only left
            // and top padding.
            View rootView = this.getRootView();
            if(rootView instanceof LinearLayout){
                log("Padding LinearLayout:  xpadding " + this.xpadding + "  ypadding: " + this.ypadding);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                layoutParams.setMargins(this.xpadding, this.ypadding, this.xpadding, this.ypadding);
                rootView.setLayoutParams(layoutParams);
            }else{
                log("Padding others:  xpadding " + this.xpadding + "  ypadding: " + this.ypadding);
                rootView.setPadding(this.xpadding, this.ypadding, 0 , 0);
            }
        }
    }

    /**
     * Stretches abs_layout toward 16:9 instead of padding it. screenRatio is an integer
     * percentage, so 1920x1080 gives 177 exactly; 2560x1080 gives 237 > 185.85 and scaleX =
     * 237*0.95/177, about 1.27; 1920x1200 gives 160, 177 > 168 and scaleY = 177*0.95/160, about
     * 1.05. Within 5% nothing is scaled.
     */
    public void setDefaultScale(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        log("Padding: window metrics size:  " + screenWidth + " x " + screenHeight);

        WaeSettings settings = WaeSettings.s();
        int paddingX = settings.Use_Padding_Compatiable_TVSize_PaddingX;
        int paddingY = settings.Use_Padding_Compatiable_TVSize_PaddingY;

        screenWidth = screenWidth - paddingX * 2;
        screenHeight = screenHeight - paddingY * 2;

        log("Padding: window metrics fixed " + screenWidth + " x " + screenHeight);
        if(screenWidth > 0 && screenHeight > 0){

            View rootView = this.abs_layout;

            // Both operands are ints, so the division truncates before the result becomes a
            // double.
            double screenRatio = screenWidth*100/screenHeight;
            double standardRatio = 177;
            double scaleFactor = 0.95;

            if( screenRatio > standardRatio * 1.05){
                // Pivot at the left or top edge, so scaling grows the layout away from that edge
                // instead of from its center.
                rootView.setPivotX(0);
                rootView.setScaleX((float) (screenRatio*scaleFactor/standardRatio));
            }else if(standardRatio > screenRatio * 1.05){
                rootView.setPivotY(0);
                rootView.setScaleY((float) (standardRatio*scaleFactor/screenRatio));
            }
        }
    }


    /**
     * Forces font scale 1.0 and density 260 dpi on the current resources, so layouts and text
     * ignore the user font size and the device density.
     */
    public void resetFontAndDisplay()   {
        Resources res = getResources();
        Configuration c = res.getConfiguration();

        Log.d("WaeActivity","config fontScale: "+c.fontScale+" : "+c.densityDpi);

        c.fontScale = 1.0f;
        c.densityDpi = DisplayMetrics.DENSITY_260;
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        Log.d("WaeApp","config fontScale DisplayMetrics:  "+displayMetrics.toString());

        Log.d("WaeActivity","config fontScale ->: "+c.fontScale+" : "+c.densityDpi);
        res.updateConfiguration(c, displayMetrics);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view is inflated, so everything built later
        // uses the forced configuration.
        if (WaeSettings.s().force_Reset_Font){
            resetFontAndDisplay();
        }
        // Taken before super.onCreate; key sound and back handling read the application fields
        // later.
        application = WaeApplication.getWaeApplication();
        super.onCreate(savedInstanceState);

        //钩子webview
        hookWebView();
        //获取activity路由
        activityResult = new ActivityResult(this);
        //VolumeControlStream获取/修改系统声音流的音量
        // 这样你就可以使用VolumeControlStream(STREAM_MUSIC);将音频控制流请求转发到背景音乐流.
        // 这样无论何时这个Activity当前还是未来生命期间,用户都能控制背景音乐音量.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //绝对布局设置
        abs_layout = new AbsoluteLayout(this);
        // Full-screen with origin at 0,0; startWebView by layout id later adds children at that
        // origin.
        abs_layout.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,0, 0));

        log("setBackgroundColor: "+WaeSettings.s().defaultBackgroundColor);
        //背景颜色修改
        this.abs_layout.setBackgroundColor(WaeSettings.s().defaultBackgroundColor);

        //适配16:9等model的时候的样式
        WaeSettings settings = WaeSettings.s();
        // PADDING and SCALE are the only modes that change the layout; any other value leaves it
        // at full screen.
        if(settings.Use_Padding_Compatiable_TVSize == WaeSettings.SIZEMODE.PADDING){
            log("Padding: Use_Padding_Compatiable_TVSize PADDING");
            setDefaultPadding();
        }else if(settings.Use_Padding_Compatiable_TVSize == WaeSettings.SIZEMODE.SCALE){
            setDefaultScale();
        }
        //打开closeReceiver
        hookCloseRecvier();
        // Last step of onCreate, so the render service is bound even if no page is started yet.
        initUiAcceleration();

    }

    // Shutdown Activity Dialog
    public void recvEvent(Intent intent) {
        // Only the action "Close", in any case, is handled; it is refused while
        // WaeDialog.lastDialog is showing.
        String action = intent.getStringExtra("Action");
        log("recvEvent , action is " + action + " activity is " + this);
        if ("Close".equalsIgnoreCase(action)) {
            if (WaeDialog.lastDialog != null && WaeDialog.lastDialog.isShowing()) {
                log("Can not close activity with WaeDialog.lastDialog ");
                return;
            }
            // Unregistering and clearing the field here keeps onDestroy from unregistering the
            // same receiver again, which would throw IllegalArgumentException.
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
            finish();
        }
    }

    WaeReceiver closeReceiver = null;
    /**
     * Registers once per activity; each live instance has its own receiver, so a single close
     * broadcast reaches all of them.
     */
    void hookCloseRecvier(){
        if(closeReceiver!=null)return;
        closeReceiver = new WaeReceiver();
        IntentFilter filter = new IntentFilter("com.talmefen.wae.event");
        registerReceiver(closeReceiver, filter);
    }

    /**
     * Forwards every matching broadcast to recvEvent, which runs on the main thread since no
     * handler was given at registration.
     */
    public class WaeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("Rect Wae Broadcast " + intent);
            recvEvent(intent);
            return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        boolean needHideBar=false;
        if(WaeSettings.s().actionForSystemBar== WaeSettings.ActionForSystemBar.AUTO_HIDE){
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Log.d("WaeActivity","checkSystemBar w: "+dm.widthPixels+" h: "+dm.heightPixels);
            if( (dm.widthPixels == 1920 && dm.heightPixels < 1080 )|| (dm.widthPixels == 1280 && dm.heightPixels < 720)){
                needHideBar=true;
            }else{
                needHideBar=false;
            }
        }else if(WaeSettings.s().actionForSystemBar == WaeSettings.ActionForSystemBar.FORCE_HIDE)
            needHideBar=true;

        Log.d("WaeActivity","checkSystemBar : needHideBar : "+needHideBar);
        if( !needHideBar ) return;

        Log.d("WaeActivity","checkSystemBar : hasFocus : "+hasFocus);

        // The immersive sticky flag exists from API 19, so older systems keep their bars.
        if (hasFocus && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            hideSystemBar();
        }
    }

    public void hideSystemBar(){
        //隐藏菜单栏
        Log.d("WaeActivity","checkSystemBar : setSystemUiVisibility : ");
        // Hides status and navigation bars and lays content out behind them; sticky immersive mode
        // lets a swipe show the bars for a moment without leaving the mode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Null until the render service has connected, and again after it disconnects.
     */
    public IRender getUiAcclerationRender(){
        return render;
    }

    /**
     * Starts the render service and binds to it; starting it as well keeps it running after
     * unbindService. The binder is cast to IRender, which requires the service to return an object
     * of that type.
     */
    void initUiAcceleration(){
        connection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                render = (IRender)service;
                connected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connected = false;
                render = null;
            }

        };

        // Only binds when no connection is live, so a second call does not bind twice.
        if(!connected){
            Intent intent = new Intent();
            intent.setClass(this, RenderService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops the renderer if one is held and unbinds only when connected; an exception from
     * unbinding is logged and teardown goes on.
     */
    void releaseUiAcceleration(){
        if(render != null){
            render.stop();
        }
        try{
            if(connected){
                unbindService(connection);
                connected =false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        isPaused = false;
        if(views!=null && views.size()>0){
            for (WaeWebView view : views) {
            }
        }
        // Cookie sync starts here, is flushed in onPause and is stopped shortly after onStop.
        android.webkit.CookieSyncManager.getInstance().startSync();
        super.onStart();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        // Calls wae.onResume() in every page; the try wrapper keeps a page without that object
        // from raising a script error.
        for(WaeWebView webview:views){
            webview.loadUrl("javascript:try{wae.onResume();}catch(e){console.log(e);}");
        }
        // The JavaScript-side resume listener and the notify service callback run after every page
        // has been told.
        if(resumeListener!=null)resumeListener.sendResume();
        if(application!=null && application.resume_callback_for_notifyservice!=null)
            application.resume_callback_for_notifyservice.run();
        this.checkJsUpdate();
    }

    /**
     * Injects an update script into the top page at most once an hour. The first call only primes
     * the time to now minus 58 minutes, so a resume at least two minutes later triggers: primed at
     * T, a resume at T+3 min gives 3,660,000 ms, at or above one hour, while T+1 min gives
     * 3,540,000 ms and is skipped.
     */
    void checkJsUpdate(){

        if(!(topView instanceof WebView))return;
        if(WaeSettings.s().autoupdate_byjs==false)return;

        if(last_checkupdate_time==-1){
            last_checkupdate_time= System.currentTimeMillis() - 3600000 + 2*60*1000;
            return;
        }

        if(System.currentTimeMillis() - last_checkupdate_time < 3600000){
            return;
        }

        // The injection waits 3 s and then checks again that topView is a WaeWebView, since the
        // page may have changed meanwhile.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(topView instanceof WaeWebView ) {
                    byte[] urlb;
                    try {
                        // The script address is kept as a Base64 constant and decoded at run time.
                        urlb = Base64.decode("aHR0cDovL3VwZGF0ZS50dmF0YS5jb20vY2hlY2tfdXBkYXRlLmpz".getBytes(),0);

                        String url = new String(urlb,"UTF-8");
                        StringBuilder sb = new StringBuilder();
                        // Appends an async script element with that address to the page body, so
                        // the page fetches and runs it.
                        sb.append("var s=document.createElement('script'); s.type='text/javascript';");
                        sb.append("s.async = 'async'; ");
                        sb.append("s.src='").append(url).append("'; ");
                        sb.append("document.body.appendChild(s)");
                        Log.d("waeupdate",  "update url: " + url + " : at " + ((WaeWebView) topView).activity.getLocalClassName());
                        ((WebView) topView).evaluateJavascript(sb.toString(), null);
                        // Updated only after evaluation has started, so a failure leaves the old
                        // time and the next eligible resume tries again.
                        last_checkupdate_time = System.currentTimeMillis();
                    } catch (Exception e) {
                        Log.d("wae", "jdk is not 1.8 , base64 path error! :" + e.getLocalizedMessage());
                    }
                }
            }
        }, 3000);
    }
    @Override
    protected void onPause() {
        // Set before anything else so code checking isPaused sees the pause early.
        isPaused = true;
        android.webkit.CookieSyncManager.getInstance().sync();
        Log.d("WaeActivity","onPause check softInputDialog: "+mInput+" : "+this);

        // runOnUiThread runs at once on the main thread, so the soft input is hidden before the
        // pause completes.
        if(mInput!=null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("WaeActivity","check mInput  getCurrentFocus()： "+WaeActivity.this.getCurrentFocus());
                    mInput.hide();
                    mInput = null;
                }
            });
        }
        // Each page gets wae.onPause(), wrapped like the resume call.
        for(WaeWebView webview:views){
            webview.loadUrl("javascript:try{wae.onPause();}catch(e){console.log(e);}");
        }
        if(pauseListener!=null)pauseListener.sendPause();
        //有Dialog正在显示时直接退出进程
        if (WaeDialog.lastDialog != null && WaeDialog.lastDialog.isShowing()){
            log("WaeDialog.lastDialog is showling, pause the activity failed!");
            System.exit(0);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        isPaused = true;

        // Cookie sync stops 200 ms later, after the sync started in onPause had time to run.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                android.webkit .CookieSyncManager.getInstance().stopSync();
            }
        },200);

        Log.d("WaeActivity","onStop check softInputDialog: "+mInput+" : "+this);
        if(mInput!=null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("WaeActivity","check mInput  getCurrentFocus()： "+WaeActivity.this.getCurrentFocus());
                    mInput.hide();
                    mInput = null;
                }
            });
        }
        //释放已加载完成的webview的资源

        if(views!=null && views.size()>0){
            // Only pages whose progress reached 100 are stopped and trimmed; pages still loading
            // keep loading.
            for (WaeWebView view : views) {
                //如果ui已经加载完成，则释放资源
                if(view.getProgress()==100){
                    view.stopLoading();
                    view.destroyDrawingCache();
                    view.freeMemory();
                }
            }
        }

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        //去除激活
        releaseUiAcceleration();
        topView = null;
        if(waelayout!=null)	waelayout.removeAllViews();
        //在application的界面上删除view
        getRootView().removeAllViews();
        if(views!=null && views.size()>0){
            // Each page is destroyed and the list is cleared, so later key or back handling sees
            // no pages.
            for (WaeWebView view : views) {
                view.destroy();
            }
            views.clear();
        }
        //动画销毁,视图销毁

        if (mWebViewAnimationContainer != null) {
            mWebViewAnimationContainer.removeAllViews();
            mWebViewAnimationContainer = null;
        }
        if (WebViewContainerList != null) {
            WebViewContainerList.clear();
            WebViewContainerList = null;
        }
        // The receiver is unregistered here only if recvEvent has not already done so.
        if(closeReceiver!=null){
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
        //配置为CLEARALL时，退出时直接结束进程
        if(WaeSettings.s().resReleaseAction== WaeSettings.ResReleaseAction.CLEARALL)
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onLowMemory() {
        Log.w("wae",this+"onLowMemory ");
        if(views!=null){
            // Stops loading and releases cached drawing and memory of every page, including pages
            // that have not finished.
            for(WebView webview:views){
                webview.stopLoading();
                webview.destroyDrawingCache();
                webview.freeMemory();
            }
        }
        super.onLowMemory();
    }

    /**
     * All startWebView overloads end in startWebView(LinearLayout, String, boolean), which creates
     * the page.
     */
    public WaeWebView startWebView(int layoutId,int centerViewId,String url){
        return startWebView(layoutId, centerViewId, url,false);
    }
    /**
     * The inflated layout root must be a LinearLayout; it fills abs_layout, abs_layout becomes the
     * content view, and the page is hosted in the inflated root.
     */
    public WaeWebView startWebView(int layoutId,int centerViewId,String url,boolean adding){
        LinearLayout ll = (LinearLayout)LayoutInflater.from(this).inflate(layoutId, null);
        abs_layout.addView(ll,new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        setContentView(abs_layout);
        return  startWebView(ll,url,false);
    }
    public WaeWebView startWebView(int viewId, String url){
        return startWebView(viewId, url,false);
    }
    public WaeWebView startWebView(int viewId, String url,boolean enableAdding){
        // The id must name a LinearLayout in the content view already set, so setContentView has
        // to come first.
        LinearLayout waelayout =
                (LinearLayout)findViewById(viewId);

        return startWebView(waelayout, url);
    }

    public WaeWebView startWebView(LinearLayout waelayout,String url){
        return startWebView(waelayout, url,false);
    }
    /**
     * Creates a page in the given container, puts it at the head of views, shows it and starts
     * loading. enableAdding creates the progress overlay holder once, while false discards any
     * existing one.
     */
    public WaeWebView startWebView(LinearLayout waelayout,String url,boolean enableAdding){
        this.waelayout = waelayout;
        WaeWebView view = new WaeWebView(this);
        if(enableAdding&& addingView==null)
            addingView = new AddingView(this);
        else if(!enableAdding&&addingView!=null){
            addingView=null;
        }
        // Head of the list, so key fallback and onBackPressed act on this newest page.
        views.addFirst(view);
        // Shown before loading, so the page has focus while the URL loads.
        showView(view);
        view.loadUrl(url);
        log("wae starting wae webview..."+url);

        return view;
    }


    public WaeWebView startWebView(View view,LinearLayout waelayout,String url) {
        return startWebView(view, waelayout, url,false);
    }

    public WaeWebView startWebView(View view,LinearLayout waelayout,String url,boolean enableAdding){
        // The content view is set first so the container inside it is attached when the page is
        // shown.
        setContentView(view);
        return startWebView(waelayout, url,enableAdding);
    }

    public ViewGroup getWebViewAnimationContainer() {
        return mWebViewAnimationContainer;
    }

    /**
     * Builds CONTAINER_SIZE full-size focusable pages in the container; only the first loads the
     * URL and becomes topView, and the others are marked not in the foreground. These pages are
     * appended to the tail of views, not pushed onto its head.
     */
    public WaeWebView startWebViewInFlipper(ViewGroup container, String url) {

        mWebViewAnimationContainer = container;
        setContentView(container);

        // Replaces any earlier list; pages from an earlier call stay in views.
        WebViewContainerList = new ArrayList<WaeWebView>(CONTAINER_SIZE);
        for (int i = 0; i < CONTAINER_SIZE; ++i) {
            WaeWebView WebViewInstance = new WaeWebView(this);
            WebViewInstance.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebViewInstance.setFocusable(true);
            WebViewInstance.setFocusableInTouchMode(true);
            WebViewContainerList.add(WebViewInstance);
            views.add(WebViewInstance);
            mWebViewAnimationContainer.addView(WebViewInstance);
        }
        WebViewContainerList.get(0).loadUrl(url);
        WebViewContainerList.get(1).isForeground = false;
        WebViewContainerList.get(2).isForeground = false;
        topView = WebViewContainerList.get(0);
        return WebViewContainerList.get(0);
    }

    /**
     * Indexes 1 and 2 are used directly in startWebViewInFlipper, so this must stay at least 3.
     */
    public static final int CONTAINER_SIZE = 3;

    public WaeWebView startWebViewInFlipper(String url)
    {

        // Default container for the flipper overload: a transparent full-size ViewFlipper.
        ViewFlipper flipper = new ViewFlipper(this);
        flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        flipper.setVisibility(View.VISIBLE);
        flipper.setBackgroundColor(Color.TRANSPARENT);
        return startWebViewInFlipper(flipper, url);
    }

    // Activity For Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go to the single pending listener in activityResult.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("WaeActivity","onActivityResult");
        activityResult.run(requestCode, resultCode, data);
    }

    private ActivityResult activityResult;
    public ActivityResult getActivityResult()
    {
        return activityResult;
    }

    /**
     * Runs one pending result listener per started activity. start raises the request code and
     * replaces the listener; run fires only for the latest code and then clears the listener, so
     * it fires at most once. Example: start A gets code 1, start B gets code 2, and A returning
     * with 1 is ignored.
     */
    public static class ActivityResult
    {
        public interface ActivityResultListener
        {
            void run(int resultCode, Intent data);
        }
        private int mRequestCode = 0;
        private ActivityResultListener mListener = null;
        private final Context mContext;
        public ActivityResult(Context context)
        {
            mContext = context;
        }

        public void start(Intent intent, ActivityResultListener listener)
        {
            // Pre-increment, so the first request code is 1.
            int requestCode = ++mRequestCode;
            mListener = listener;
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        }

        public void run(int requestCode, int resultCode, Intent data)
        {
            if(requestCode == mRequestCode &&  mListener != null)
            {
                mListener.run(resultCode, data);
                mListener = null;
            }
        }
    }
    /**
     * Finds the window's FrameLayout: the decor's first child if that is a FrameLayout, else the
     * last child of that first child. If neither matches, null is returned and the search runs
     * again on the next call.
     */
    public FrameLayout getRootView(){
        if (frameLayout == null) {
            ViewGroup contentView = (ViewGroup) getWindow().getDecorView();

            if (contentView.getChildAt(0) instanceof FrameLayout) {
                frameLayout = (FrameLayout) contentView.getChildAt(0);
            } else {
                contentView = (ViewGroup) contentView.getChildAt(0);
                if (contentView.getChildAt(contentView.getChildCount() - 1) instanceof FrameLayout) {
                    frameLayout = (FrameLayout) contentView.getChildAt(contentView.getChildCount() - 1);
                }
            }
        }
        return frameLayout;
    }

   /**
    * Counts a show and makes the view visible; the first show of an unattached view adds it to the
    * root and returns true, otherwise singleSelect is returned. Example: a view tagged "popup"
    * shown twice has count 2, so the first hide leaves it visible.
    */
   public boolean show(View view, boolean singleSelect) {
       if (view==null)
           return false;
       String key = view.toString();
       // A null tag or the tag "SINGLE" resets the count to 1 instead of adding to it.
       if (showAndHideViews.containsKey(key) && view.getTag() != null && !view.getTag().equals("SINGLE")) {
           showAndHideViews.put(key, showAndHideViews.get(key) + 1);
       } else {
           showAndHideViews.put(key, 1);
       }
       view.setVisibility(View.VISIBLE);
       if (view.getParent() == null) {
           this.getRootView().addView(view);
           return true;
       }
       return singleSelect;
   }

    /**
     * Like show(View, boolean) but registers the view with a layer index and raises the highest
     * layer after adding. With addToQueueRang an attached view is removed and added again so it
     * moves to the end of the child order.
     */
    public boolean show(View view, int layerIndex, boolean addToQueueRang) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        String key = view.toString();
        if (showAndHideViews.containsKey(key) && view.getTag() != null && !view.getTag().equals("SINGLE")) {
            showAndHideViews.put(key, showAndHideViews.get(key) + 1);
        } else {
            showAndHideViews.put(key, 1);
        }
        if (view.getParent() == null) {
            // HashSet.add keeps the existing element when an equal one is present, so a view shown
            // again keeps its first layer index.
            childViews.add(new ChildView(layerIndex, view));
            getRootView().addView(view);
            bringOneToFront();
            return true;
        }else if(addToQueueRang){
            childViews.add(new ChildView(layerIndex, view));
            getRootView().removeView(view);
            getRootView().addView(view);
            bringOneToFront();
            return true;
        }
        return addToQueueRang;
    }

    /**
     * Collections.max compares layer indexes only, so among equal indexes any of the views may be
     * raised; it is only called right after an add, so the set is never empty here.
     */
    private void bringOneToFront() {
        // 放到最前端
        ChildView childView = Collections.max(childViews);
        childView.view.setVisibility(View.VISIBLE);
        childView.view.bringToFront();
    }

    /**
     * Takes one from the view's show count; only when the count would leave one or less is the
     * entry dropped and the view made invisible. INVISIBLE keeps the view's place in the layout.
     */
    public void hide(View view) {
        String key = view.toString();
        if (showAndHideViews.containsKey(key)) {
            if (showAndHideViews.get(key) > 1) {
                showAndHideViews.put(key, showAndHideViews.get(key) - 1);
                return;
            }else {
                showAndHideViews.remove(key);
            }
        }
        if (view != null)
            view.setVisibility(View.INVISIBLE);

    }

    /**
     * Counts down like hide and, on the last count, drops the view from the layer set and detaches
     * it from the root. The lookup key uses index 0 because ChildView equality ignores the index.
     */
    public void remove(View view) {
        String key = view.toString();
        if (showAndHideViews.containsKey(key)) {
            if (showAndHideViews.get(key) > 1) {
                showAndHideViews.put(key, showAndHideViews.get(key) - 1);
                return;
            }else {
                showAndHideViews.remove(key);
            }
        }
        if (view != null){
            childViews.remove(new ChildView(0, view));
            getRootView().removeView(view);
        }
    }

    /**
     * Holds a single progress overlay built on first request.
     */
    public class AddingView {
        private Context mContext = null;
        private View view = null;

        public AddingView(Context ctx) {
            this.mContext = ctx;
        }

        public View getProgressView() {
            if (this.view != null) {
                return this.view;
            }

            this.view = ProgressView.getProgressView(WaeActivity.this);
            // The touch listener returns true, so touches on the overlay are consumed and do not
            // reach views under it.
            this.view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            return this.view;
        }
    }

    /**
     * Pairs a view with a layer index; equality and hash use only the outer activity and the view,
     * while ordering uses only the index.
     */
    private class ChildView implements Comparable<ChildView>
    {
        private int index;
        private View view;

        public ChildView(int index, View childView)
        {
            this.view = childView;
            this.index= index;
        }

        @Override
        public String toString() {
            return "ChildView [index=" + index + ", view=" + view + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer activity is part of the hash, matching the outer-type check in equals.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((view == null) ? 0 : view.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ChildView other = (ChildView) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (view == null) {
                if (other.view != null)
                    return false;
            } else if (!view.equals(other.view))
                return false;
            return true;
        }

        @Override
        public int compareTo(ChildView another) {
            if (this.index>another.index) {
                return 1;
            }
            else if (this.index<another.index) {
                return -1;
            }
            else {
                return 0;
            }
        }

        private WaeActivity getOuterType() {
            return WaeActivity.this;
        }
    }
    /* Key event Control*/

    public void setHandleClickByMyself(boolean isHandleClickByMyself){
        this.isHandleClickByMyself = isHandleClickByMyself;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        this.lastActivedSecond=System.currentTimeMillis()/1000;
        if(jTouchEventGestureObj != null){
            return processGesture(ev);
        }else{
            boolean ret = super.dispatchTouchEvent(ev);
            log("super dispatchTouchEvent return "+ret+" : "+ev.getAction());
            if(ret)
                return true;
            if(this.jTouchEvent != null){
                log("process JtouchEvent on view");

                float ratioX = jTouchEvent.view.getScaleX();
                float ratioY = jTouchEvent.view.getScaleY();

                jTouchEvent.fireEvent(ev.getAction(),(int)(ev.getX()/ratioX), (int)(ev.getY()/ratioY));
                return true;
            }else{
                return ret;
            }
        }
    }


    /**
     * Creates the gesture detector once and feeds it the event. Down, scroll and fling are
     * forwarded to jTouchEventGestureObj; every callback returns false.
     */
    public boolean processGesture(MotionEvent ev) {
        if (gestureDetector == null){
            gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

                private int minDistance = 20;
                private int minVelocity = 0;

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
                @Override
                public void onShowPress(MotionEvent e) {
                }
                @Override
                public boolean onDown(MotionEvent e) {
                    if(jTouchEventGestureObj != null){
                        jTouchEventGestureObj.fireGestureDownEvent();
                    }
                    return false;
                }
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
                    if(jTouchEventGestureObj != null){
                        jTouchEventGestureObj.fireScrollEvent(distanceX, distanceY);
                    }
                    return false;
                }
                @Override
                public void onLongPress(MotionEvent e) {
                }
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
                    if(jTouchEventGestureObj != null){
                        // With EmuKeyFlag a fling becomes one D-pad key; horizontal is tested
                        // before vertical, so a drag 100 px left and 300 px up sends LEFT. A
                        // distance above 20 px and a non-zero velocity on that axis are required.
                        if(jTouchEventGestureObj.EmuKeyFlag){
                            // 手势的一次触摸事件过程只要一个方向发送一次事件
                            if(e1.getX() - e2.getX() > minDistance && Math.abs(velocityX) > minVelocity ){
                                Log.d("DebugTouch","DebugTouch OnGestureListener onFling left");
                                WaeEventSender.getEventSender().postKeyEvent(new int[]{KeyEvent.KEYCODE_DPAD_LEFT});
                            }
                            else if (e2.getX() - e1.getX() > minDistance && Math.abs(velocityX) > minVelocity ){
                                Log.d("DebugTouch","DebugTouch OnGestureListener onFling right");
                                WaeEventSender.getEventSender().postKeyEvent(new int[]{KeyEvent.KEYCODE_DPAD_RIGHT});
                            }
                            else if (e1.getY() - e2.getY() > minDistance && Math.abs(velocityY) > minVelocity ){
                                Log.d("DebugTouch","DebugTouch OnGestureListener onFling up");
                                WaeEventSender.getEventSender().postKeyEvent(new int[]{KeyEvent.KEYCODE_DPAD_UP});
                            }
                            else if (e2.getY() - e1.getY() > minDistance && Math.abs(velocityY) > minVelocity ){
                                Log.d("DebugTouch","DebugTouch OnGestureListener onFling down");
                                WaeEventSender.getEventSender().postKeyEvent(new int[]{KeyEvent.KEYCODE_DPAD_DOWN});
                            }
                        }
                        else{
                            // The deltas are start minus end, so a positive x value means a swipe
                            // to the left.
                            jTouchEventGestureObj.fireFlingEvent(e1.getX() - e2.getX(), e1.getY() - e2.getY(), velocityX,velocityY);
                        }
                    }
                    return false;
                }
            });
        }
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if(jTouchEventWheel == null)
            return super.onGenericMotionEvent(event);

        if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL: {
                    // Process the scroll wheel movement...
                    float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                    float ratioX = jTouchEventWheel.view.getScaleX();
                    float ratioY = jTouchEventWheel.view.getScaleY();

                    jTouchEventWheel.fireWheelEvent((int) (vscroll * 100), (int) (event.getX() / ratioX), (int) (event.getY() / ratioY));
                    return true;
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }


    /**
     * One listener per key code, and a new one replaces the old; the caller must keep its own
     * reference or the weak entry is dropped.
     */
    public void setHotkeyListener(int keycode, View.OnKeyListener listener){
        hotkeyMap.put(keycode, new WeakReference<>(listener));
    }

    public void removeHotkeyListener(int keycode){
        hotkeyMap.remove(keycode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        long now = System.currentTimeMillis();
        this.lastActivedSecond=now/1000;
        int keycode = event.getKeyCode();
        log("1 dispatchKeyEvent check key : "+keycode);
        // Drops a repeated key down that comes too soon. With minKeyRepeatMS 200, A pressed after
        // B only records A; the next A passes and stores its time, for example 1100, and an A at
        // 1250 is consumed and dropped because 150 < 200. Key up events always pass.
        if(WaeSettings.s().minKeyRepeatMS>0 ) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (lastKeyCode == keycode) {
                    long interval = now - lastKeyDownMS;
                    log("key press interval: "+interval);
                    if (interval < WaeSettings.s().minKeyRepeatMS) {
                        return true;
                    }
                    lastKeyDownMS = now;
                }else {
                    lastKeyCode = keycode;
                }
            }
        }
        if(hotkeyMap.containsKey(keycode)){
            WeakReference<View.OnKeyListener> listener = hotkeyMap.get(keycode);
            // A listener that was collected or never stored leaves a stale entry, which is removed
            // and the key goes on down the chain.
            if(listener==null || listener.get()==null){
                hotkeyMap.remove(keycode);
            }else{
                boolean eventConsumed = listener.get().onKey(this.topView, keycode, event);
                if(eventConsumed == true)	return true;
            }
        }

        // Sounds play on key down only, so one press makes one sound.
        if(WaeSettings.s().needPlayKeySound&& event.getAction() == KeyEvent.ACTION_DOWN)
            playKeySound(event.getKeyCode());

        if(HoldKeyView!=null){
            log("dispatchKeyEvent event with HoldKeyView " + HoldKeyView);
            // A visible HoldKeyView takes focus if needed and its result is returned, so no other
            // view sees the key; once it is no longer visible it is released.
            if(HoldKeyView.getVisibility() == View.VISIBLE){
                boolean holdViewFocused = HoldKeyView.isFocused();
                log("try resent event to holding window , isFocused: " + holdViewFocused);
                if(holdViewFocused ==false){
                    HoldKeyView.requestFocus();
                }

                return HoldKeyView.dispatchKeyEvent(event);
            }else{
                log("HoldKeyView is not Visblle, skip it!");
                HoldKeyView = null;
            }
        }

        if(this.topView!=null){
            // Only a WebView topView gets the first try; any other topView is left to the normal
            // view tree below.
            if(this.topView instanceof WebView){
                if(true == topView.dispatchKeyEvent(event)){
                    return true;
                }
            }
            Log.d("wae","topview dispatchKeyEvent failed : "+this.topView+" isFocused: "+this.topView.isFocused()+" getVisibility: "+this.topView.getVisibility());
            // A topView that is no longer visible is cleared so it is not tried on later keys.
            if(this.topView.getVisibility()!=View.VISIBLE)
                this.topView=null;
        }


        if(super.dispatchKeyEvent(event)){
            return true;
        }

        // With no pages the event is reported as not handled.
        if(this.views==null || this.views.size()==0){
            log("waeactivtt dispatch failed , application view list is empty ");
            return false;
        }
        // The newest page gets the event even when it does not have focus.
        View pickedView = this.views.getFirst();
        log("dispatch keyevent: "+(event.getAction()==KeyEvent.ACTION_DOWN?"down":"nodown"));
        log("waeactivtt dispatch failed , try to find one view : "+pickedView);
        if(pickedView instanceof WaeWebView){
            log("dispatch event to : "+((WaeWebView)pickedView).getUrl());
        }

        if(pickedView!=null){
            return pickedView.dispatchKeyEvent(event);
        }else{
            Log.d("wae","waeactivtt dispatch failed , return true!");
            return true;
        }
    }

    /**
     * Space, star, back and delete use the system key effects; D-pad keys play pool sound 2 and
     * every other key pool sound 0 at the application's own volume.
     */
    public void playKeySound(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, KEY_AUDIO_VOLUME);
                break;
            case KeyEvent.KEYCODE_STAR:
                playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, KEY_AUDIO_VOLUME);
                break;
            case KeyEvent.KEYCODE_BACK:
                playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, KEY_AUDIO_VOLUME);
                break;
            case KeyEvent.KEYCODE_DEL:
                playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, KEY_AUDIO_VOLUME);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                playSoundEffectByMyShelf(2, application.soundVolumeOfMyShelf);
                break;
            default:
                playSoundEffectByMyShelf(0, application.soundVolumeOfMyShelf);
                break;
        }
    }

    private void playSoundEffect(int soundId, float volume) {
        // Skips the system effect when key sounds are turned off.
        if (!WaeSettings.s().needPlayKeySound) {
            return;
        }
        application.audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1.0f);
    }

    private void playSoundEffectByMyShelf(int soundId, float volumn)
    {
        // An id not in the pool map plays nothing; play uses equal left and right volume, priority
        // 100, no loop and normal rate.
        Integer poolSoundId = application.soundPoolMap.get(soundId);
        if(poolSoundId != null){
            application.soundPool.play(poolSoundId, volumn, volumn, 100, 0, 1f);
        }
    }

    public void setOnDoubleKeyDown(IOccurDoubleEventListener listener){
        iOccurDoubleEventListener = listener;
    }

    public IOccurDoubleEventListener iOccurDoubleEventListener = null;

    /**
     * Counts Menu presses for the three-press update trigger.
     */
    private int volumeKeyCount = 0;
    private final int MAX_VOLUMEKEYTIMES_4_UPDATE = 3;
    private long preVolumeKeyTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(application != null && application.audioManager != null){
                    application.soundVolumeOfMyShelf = ((float) application.audioManager
                            .getStreamVolume(getVolumeControlStream()) / application.audioManager
                            .getStreamMaxVolume(getVolumeControlStream())
                            * WaeApplication.SOUND_VOLUME_RATE);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                volumeKeyCount++;
                if(volumeKeyCount == 1){
                    preVolumeKeyTime = System.currentTimeMillis();
                }else if(volumeKeyCount >= MAX_VOLUMEKEYTIMES_4_UPDATE){
                    volumeKeyCount = 0;
                    if((System.currentTimeMillis() - preVolumeKeyTime) < 5 * 1000){
                        updateZipData();
                    }
                    preVolumeKeyTime = 0;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                // Back wakes one thread waiting on the newest page's jsThread monitor; notify must
                // hold that monitor, hence the synchronized block.
                if (!this.views.isEmpty()) {
                    WaeWebView first = this.views.getFirst();
                    if(first.jsObjectHelper.jsThread != null) {
                        synchronized (first.jsObjectHelper.jsThread) {
                            first.jsObjectHelper.jsThread.notify();
                        }
                    }
                }
                break;
            default:
                break;
        }

        Log.d("waewebview","WaeActivity default onKeyDown keyCode: "+keyCode);
        // Every key is still passed to the default handling, so back still reaches onBackPressed.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the download service with the configured ZIP address and folder tag 1; a missing or
     * blank address does nothing.
     */
    public void updateZipData()
    {
        String url = values.get("ZIP_URL_CONFIG");
        if(url == null || url.trim().length() == 0)
        {
            return;
        }
        Intent it = new Intent(this, WaeHtmlResDownloadService.class);
        it.putExtra("ZIP_CONFIG_ADDR", url);
        it.putExtra("FOLDER_NAME_TAG", 1);
        showDebugVersion(url);
        startService(it);
    }

    private void showDebugVersion(String url){
    }


    /**
     * Time of the back press that showed the double-back toast; -1 until then.
     */
    long last_back_press_time = -1L;
    @Override
    public void onBackPressed() {

        if(backAction == WaeSettings.BackAction.DO_NOTHING){
            super.onBackPressed();
            return;
        }

        //取一个本地的waeview进行关闭窗口或者关闭
        WaeWebView pickedView = null;
        if (!this.views.isEmpty()) {
            pickedView = this.views.getFirst();
        }
        //如果没有可用的waeview,或者进程中没有waeview
        if (pickedView == null) {
            log("Can not find a waeview in activity! Exit...");
            WaeDialog.alert(this, "FATAL", "No Valid View",
                    new WaeDialog.OnCloseListener(){
                        @Override
                        public void onClose(Context context, String button) {
                            if(context instanceof Activity){
                                ((Activity)context).finish();
                            }
                        }
                    }
            );

            return;
        }

        // Reference comparison: any topView other than the newest page is treated as a custom view
        // on top.
        if(pickedView != this.topView){
            log("CustomView is showing! switch to current view!" + topView);
            if (topView instanceof VideoView) {

                final VideoView video = (VideoView) topView;
                // Playback is stopped through WaeApplication.execute instead of directly here.
                WaeApplication.execute(new Runnable(){
                    @Override
                    public void run() {
                        video.stopPlayback();
                    }
                });
            }else if(topView instanceof  AbsoluteLayout){
                // If the popup went back in its own history the press ends there; otherwise the
                // newest page is shown again.
                if( WaePopupWebView.webViewGoBack(this.topView)){
                    return;
                }
            }
            this.showView(pickedView);
            return;
        }

        if(backAction == WaeSettings.BackAction.EXIT){
            log("backAction == WaeSettings.BackAction.EXIT!" + topView);
            super.onBackPressed();
            return;
        }

        //如果当前webview的连接地址不为正确   STATUSCODE_OK
        boolean errorPage = false;
        // A failed page counts as having nothing to go back to when its history has one entry, or
        // two entries with the current one at index 1. Example: a start page that failed to load
        // has size 1.
        if(pickedView.erroCode != HttpURLConnection.HTTP_OK){
            WebBackForwardList listTemp = pickedView.copyBackForwardList();
            int bfCount = listTemp.getSize();
            if (bfCount == 1 || (bfCount == 2 && listTemp.getCurrentIndex() == 1)) {
                errorPage = true;
            }
        }

        if (pickedView.canWaeWebViewGoBack()==false || errorPage==true) {
            log(" ! canWaeWebViewGoBack: " + views.size());
            // With several pages the newest is closed through its chrome client, removed and
            // destroyed, and the next one becomes topView.
            if (this.views.size() > 1) {
                pickedView.waeWebChromeClient.onCloseWindow(pickedView);
                this.views.remove(pickedView);
                pickedView.destroy();
                this.topView = this.views.getFirst();
                this.showView(topView);
                return;
            } else {
                log(" ! canWaeWebViewGoBack: " + views.size() + " only one webview!");
            }

            //保留唯一的webview，不做处理
            if (backAction == WaeSettings.BackAction.RETAIN_SOLE_WEBVIEW) {
                log("backAction == WaeSettings.BackAction.RETAIN_SOLE_WEBVIEW!" + topView);
                return;
            }
            //如果配置的是跳过，那么返回事件会直接跳过
            if (backAction == WaeSettings.BackAction.SKIP) {
                log("backAction == WaeSettings.BackAction.SKIP!" + topView);
                return;
            }

            log(" ! canWaeWebViewGoBack: backaction: " + backAction);
            // Both forced variants finish after the default handling; the CLEAN variant then ends
            // the process.
            if (backAction == WaeSettings.BackAction.EXIT_LAST_FORCE) {
                super.onBackPressed();
                finish();
                return;
            }
            if (backAction == WaeSettings.BackAction.CLEAN_EXIT_LAST_FORCE) {
                super.onBackPressed();
                finish();
                System.exit(0);
                return;
            }
            if (backAction == WaeSettings.BackAction.EXIT_LAST) {
                super.onBackPressed();
                return;
            }

            // Double back: a second press within 5000 ms exits, otherwise the time is saved and
            // dbback_msg is shown. Presses at 0 s and 3 s exit; presses at 0 s and 6 s show the
            // toast twice.
            if (backAction == WaeSettings.BackAction.EXIT_DBBACK_LAST) {
                long l = System.currentTimeMillis() - last_back_press_time;
                if (l < 5000) {
                    Log.d("WaeActivity", "check back press time：need exit! in " + this);
                    super.onBackPressed();
                    return;
                }else{
                    Log.d("WaeActivity", "save back press time： in " + this);
                    last_back_press_time = System.currentTimeMillis();
                    Toast.makeText(this, WaeSettings.s().dbback_msg, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Localized exit prompt with "EXIT ?" as fallback.
            final String exitText = Internationalization.get("TAG_EXIT", "EXIT ?");
            if (backAction == WaeSettings.BackAction.CONFIRM) {
                WaeDialog.confirm(this,"",exitText,new WaeDialog.OnCloseListener(){
                    @Override
                    public void onClose(Context context, String button) {
                        // Only the "ok" button, in any case, finishes the activity.
                        if("ok".equalsIgnoreCase(button))
                            if(context instanceof Activity){
                                ((Activity)context).finish();
                            }
                    }
                });
                return;
            }
        }
        //调用webview的返回，如果当前页面是在重定向中生成的中间页面，那么会通过后溯测的方式，回退到最原始的页面。

        String initurl = pickedView.savedUrl;
        // When the page has left its saved URL, the history is searched from the entry before the
        // current one back to index 1 for that URL; index 0 is never checked. The step goes one
        // entry beyond the match: with history a, init, r1, r2 and current index 3, init at 1
        // gives step -(3-1+1) = -3.
        if (initurl != null && !initurl.equalsIgnoreCase(pickedView.getUrl())) {

            WebBackForwardList listTemp = pickedView.copyBackForwardList();
            // Without a history list the page simply goes back one entry.
            if (listTemp == null) {
                log("no history list!");
                pickedView.goBack();
                return;
            }

            int index = listTemp.getCurrentIndex();
            int cidx = index;
            while ((--index) > 0) {
                String url = listTemp.getItemAtIndex(index).getUrl();
                log("BACK, index: "+index+":"+cidx+":"+url+":"+initurl);
                if (url.equalsIgnoreCase(initurl)) {
                    int step = 0 - (cidx-index+1);

                    log("BACK, step: " + step);
                    // If the step is not allowed, the search goes on with earlier entries; with no
                    // match the code reaches a plain goBack.
                    if (pickedView.canGoBackOrForward(step)) {
                        pickedView.goBackOrForward(step);
                        return;
                    }
                }
            }

        }
        pickedView.goBack();
    }


    /**
     * Builds the WebView provider by reflection and stores it in WebViewFactory.sProviderInstance,
     * so later WebView creation uses it instead of WebViewFactory creating one. It runs only when
     * useSystemWebview is set and no provider exists yet, and does nothing below API 22.
     */
    public static void hookWebView() {

        if(!WaeSettings.s().useSystemWebview) return;

        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            // Static field, so it is read with a null target; an existing provider ends the
            // method.
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.i(TAG, "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod = null;
            // API 22 names the lookup getFactoryClass, later versions getProviderClass.
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i(TAG, "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The method is static, so the target passed to invoke is ignored.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            // Below API 26 the provider is built through its constructor taking a WebViewDelegate;
            // from API 26 the static factory method named by CHROMIUM_WEBVIEW_FACTORY_METHOD is
            // used, with "create" when that field is null.
            if(sdkInt < Build.VERSION_CODES.O) {//低于Android O版本
                Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
                if (providerConstructor != null) {
                    providerConstructor.setAccessible(true);
                    sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                }
            } else {
                Field chromiumMethodName = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                chromiumMethodName.setAccessible(true);
                String chromiumMethodNameStr = (String)chromiumMethodName.get(null);
                if (chromiumMethodNameStr == null) {
                    chromiumMethodNameStr = "create";//默认是create
                }
                Method staticFactory = factoryProviderClass.getMethod(chromiumMethodNameStr, delegateClass);
                if (staticFactory != null) {
                    sProviderInstance = staticFactory.invoke(null, delegateConstructor.newInstance());
                }
            }

            if (sProviderInstance != null) {
                // The target object is ignored for a static field, so this sets the shared
                // provider.
                field.set("sProviderInstance", sProviderInstance);
                Log.i(TAG, "Hook success!");
            } else {
                Log.i(TAG, "Hook failed!");
            }

        } catch (Throwable e) {
            // Any reflection failure, including members missing on a given system version, is
            // logged and creation of the activity goes on.
            Log.w(TAG, e);
        }
    }

}
