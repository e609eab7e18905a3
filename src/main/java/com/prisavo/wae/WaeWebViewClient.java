/*
 * Handles navigation and load events for WaeWebView pages: it filters and redirects URLs, serves
 * cached resources, shows fallback pages on errors, adjusts zoom, and drives a per-page JS init
 * state kept in the view's jsObjectHelper. onPageStarted resets that state to 0 and destroys
 * non-persistent JS objects. onLoadResource advances the state per loaded resource and may run the
 * init scripts at the third resource; otherwise onPageFinished runs them, and execInitJsCode
 * leaves the state at 4. Both page start and page finish broadcast status to the views in
 * beMonitoredList, and last_url is shared between shouldOverrideUrlLoading and onPageStarted.
 */
package com.prisavo.wae;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prisavo.tools.ui.WebViewZoomManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * 当WebView得到一些事件的时候应该处理什么东西。例如：当开始载入页面，接收到网络错误，按键事件等
 * */
public class WaeWebViewClient extends WebViewClient {
    /**
     * URL substrings that shouldOverrideUrlLoading refuses to follow; the array is static and
     * public, so it is shared by every client and can be replaced from outside.
     */
    public static String[] mBlackHosts = new String[]{
			"amanda-cle.info",
			"net.domain.name",

	};
    /**
     * Static listener shared by every instance; onPageFinished calls it before the per-instance
     * mOnPageFinish.
     */
    static OnFinish mOnFinish;
    OnFinish mOnPageFinish;//页面完成时调用监听器
    /**
     * Time in milliseconds of the last error handled in onReceivedError, -1 before the first one;
     * it limits how often errorUrl is reloaded.
     */
    long last_error_time = -1;
    private Animation mAnimation = null;
    /**
     * Last URL recorded by shouldOverrideUrlLoading or onPageStarted; a blocked URL sends the view
     * back to this one.
     */
    String last_url = "";

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (WaeWebChromeClient.isOutputConsoleMessage)
            Log.v("wae", "scalechanged... from " + oldScale + " to " + newScale);
        // Re-measure the view's own overlay first, then decide whether the zoom should be
        // re-applied for the new scale.
        if (view instanceof WaeWebView) {
            ((WaeWebView) view).measureAtouchView();
        }
        measureWebViewScale(view);
    }

    /**
     * 错误请求
     * */
    @Override
    public void onReceivedError(final WebView view, int erroCode, String description, String failingUrl) {
        if (WaeWebChromeClient.isOutputConsoleMessage)
            Log.e("wae", "load page error! -->" + "onReceivedErrorError Code :" + erroCode + " description:" + description + " failingUrl: " + failingUrl);

        if (WaeWebChromeClient.isOutputConsoleMessage)
            Log.e("wae", "load page error! -->" + "onReceivedError view is: " + view);
        // Only a WaeWebView carries an errorUrl; any other view goes straight to the built-in
        // error page below.
        if (view instanceof WaeWebView) {
            ((WaeWebView) view).erroCode = erroCode;
            String url = ((WaeWebView) view).errorUrl;
            if (url != null && url.length() > 0) {
                long now = System.currentTimeMillis();
                // Reload errorUrl at most once per second, so an error page that itself fails
                // cannot loop: an error at t=5000 reloads it, but a second error at t=5400 does
                // not.
                if (now - last_error_time > 1000) {
                    ((WaeWebView) view).loadUrl(((WaeWebView) view).errorUrl);
                    last_error_time = now;
                    return;
                } else {
                    view.loadDataWithBaseURL(null, "Data Error!", "text/html", "UTF-8", null);
                    last_error_time = now;
                }
            }
        }
        Log.w("wae", "load page error! -->" + "onReceivedError errorCode is: " + erroCode + " description: " + description);
        // Static page shown when there is no errorUrl, when the view is not a WaeWebView, or when
        // the one-second retry window has not passed.
        String html = "<meta charset='UTF-8'/>" +
                "<body style='background-color: black; color: white; font-size: 25px;'>" +
                "<div style='margin: 200px auto; text-align: center;'>" +
                "<h2>Fatal</h2> <p>Please retry later!<p>" +
                "</div></body>";
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e("wae", "load page error!" + "-->" + "onReceivedSslError");
        // make background to white and reject the connection with the invalid certificate
        setWhiteBackground(view);
        // Cancelling makes WebView abandon the load instead of proceeding with the invalid
        // certificate.
        handler.cancel();
    }

    public void setAnimation(Animation anim) {
        //loading 动画设定
        mAnimation = anim;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Checked before any other rule: a URL containing a blocked host is not followed, the view
        // reloads last_url, and last_url keeps its old value.
        for (int i = 0; i < mBlackHosts.length; i++) {
            if (url.indexOf(mBlackHosts[i]) > 0) {
                Log.v("wae", "Found Script code is inject tly virus: " + url);
                view.loadUrl(last_url);
                return true;
            }
        }
        last_url = url;
        if (WaeWebChromeClient.isOutputConsoleMessage) {
            Log.d("wae", "load url : " + url);
        }
        if (view instanceof WaeWebView) {
            WaeWebView myview = (WaeWebView) view;
            // Returning true tells WebView the app handled the URL, so it does not try to load
            // these schemes itself.
            if (url.startsWith("tel:")) {
                myview.startIntentByAction(url, Intent.ACTION_DIAL);
                return true;
            } else if (url.startsWith("geo:") || url.startsWith("mailto:")) {
                myview.startIntentByAction(url, Intent.ACTION_VIEW);
                return true;
			} else if (url.endsWith(".mp4")) {
				Log.v("wae", "TODO, load mp4 in a new page with video tag!");
				return true;
			} else if (url.endsWith(".3gp")) {
				Log.v("wae", "TODO and to test to play a video in external activity!");
				myview.startIntentByMime(url, "video/*");
				return true;
			} else if (url.endsWith(".mp3")) {
				Log.v("wae", "TODO and to test to play a audio in external activity!");
				myview.startIntentByMime(url, "audio/*");
				return true;
            } else if (url.toLowerCase().indexOf("tva") == 0) {
                myview.loadUrl(url);
                return true;
            }

            // Ordinary URLs are remembered in savedUrl, and the default WebViewClient result
            // decides whether the view loads them.
            myview.savedUrl = url;

        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * 页面开始时载入监听器
     * */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Every later step needs WaeWebView fields, so any other view is stopped and the user is
        // shown an error dialog.
        if (!(view instanceof WaeWebView)) {
            WaeDialog.message(view.getContext(), "System Error!", "System meet a fatal error, data type is invalid!");
            if (WaeWebChromeClient.isOutputConsoleMessage)
                Log.v("wae", "fatal: non waewebview when loading " + url);
            view.stopLoading();
            return;
        }
        // The loading animation is started only if it has not already started, so repeated page
        // starts do not restart it.
        if (mAnimation != null) {
            if (mAnimation.hasStarted()) {
                Log.d("wae", "onPageStarted 4 ");
            } else {
                view.startAnimation(mAnimation);
                Log.d("wae", "onPageStarted ,startAnimation.... " + " " + url);
            }
        }

        //clear status
        WaeWebView myview = (WaeWebView)view;
        // Restore the view's configured background, for example after onReceivedSslError turned it
        // white.
        myview.setBackgroundColor(myview.backgroundColor);
        myview.invalidate();
        if (myview == null || myview.activity == null) {
            return;
        }

        // A load is counted only when the URL differs from last_url; because
        // shouldOverrideUrlLoading stores the URL first, a navigation it has already recorded is
        // not counted again here.
        if (last_url == null || !last_url.equals(url)) {
            myview.activity.web_load_count++;
            last_url = url;
        }

        // Views that monitor this one are notified of the page start; onPageFinished sends the
        // matching PageFinished status.
        if (myview.isCanbeMonitored() && myview.beMonitoredList != null && !myview.beMonitoredList.isEmpty()) {
            Iterator<WaeWebView> iterator = myview.beMonitoredList.iterator();
            while (iterator.hasNext())
                ((iterator.next())).broadcastStatus(WaeWebView.WebViewStatus.PageStarted, url);
        }

        if (myview == null) return;
        if (myview.jsObjectHelper == null) return;
        // State 0 starts the per-page init sequence that onLoadResource and onPageFinished
        // advance.
        myview.jsObjectHelper.setState(0);

        HashMap<Integer, WaeAbstractJsObject> objectPool = myview.jsObjectHelper.objectPool;
        if (objectPool != null && objectPool.size() > 0) {

            Collection<WaeAbstractJsObject> vs = objectPool.values();
            // The values are copied because removing entries from the map while iterating its own
            // values view would throw ConcurrentModificationException.
            Collection<WaeAbstractJsObject> tmpvs = new ArrayList<WaeAbstractJsObject>(vs.size());
            tmpvs.addAll(vs);
            try {
                Iterator<WaeAbstractJsObject> mit = tmpvs.iterator();

                while (mit.hasNext()) {
                    WaeAbstractJsObject aJsObj = mit.next();
                    // Persistent JS objects survive navigation; all others are removed from the
                    // pool and destroyed.
                    if (aJsObj instanceof WaePersistentJsObject)
                        continue;
                    WaeAbstractJsObject jo = myview.jsObjectHelper.objectPool.remove(aJsObj.getObjectId());
                    Log.d("wae", "Check Js Object: remove " + aJsObj.getObjectId() + ":" + jo);
                    jo.destory();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            tmpvs.clear();
        }
    }

    /**
     * 将WAE的初始化js定义代码执行一遍，包括预载入JS文件的代码（如果存在的话）
     * */
    protected void execInitJsCode(WaeWebView myview, boolean moveon) {
        // The shared "_js_pageinit" script runs first, then the view's own preload script; state 4
        // marks the page as initialized, so onPageFinished's check for a state below 3 does not
        // run them again.
        myview.execScriptBlockSync(WaeSettings.s().preloadScripts.get("_js_pageinit"));//预加载工作线程JS脚本代码
        if (myview.preloadJS != null) {
            myview.execScriptBlockSync(myview.preloadJS);//预加载JS文件的脚本代码
        }
        myview.jsObjectHelper.setState(4);
    }

    /**
     * 重写方法：中间的操作是将需要缓存的图片加到缓存中进行操作
     * */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // When the local cache is enabled it is created lazily, with its root chosen by home type.
        // URLs it does not support fall back to the default handling; a cache hit is returned
        // directly, otherwise loadAndResponse builds the response.
        if (WaeSettings.s().useLocalImageCache) {
            WaeWebviewCache cache = WaeWebviewCache.getWaeWebviewCache();
            if (cache == null) {
                if (WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL) {
                    cache = WaeWebviewCache.initWaeWebviewCache(view.getContext().getCacheDir().getAbsolutePath());
                } else {
                    cache = WaeWebviewCache.initWaeWebviewCache(WaeSettings.s().getTVAHOME(view.getContext()));
                }
            }
            if (!cache.supportCache(url))
                return super.shouldInterceptRequest(view, url);
            WebResourceResponse response = cache.getCachedResponse(url);
            if (response != null) {
                return response;
            }
            return cache.loadAndResponse(url);
        }
        return super.shouldInterceptRequest(view, url);

    }

    /**
     * 当资源下载完毕后往WEBVIEW状态机加一个状态（一个int值），当webview状态机中状态为3时，就加载出初始js代码
     * */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        WaeWebView myview = (WaeWebView) view;
        if (myview == null || myview.jsObjectHelper == null) {
            Log.v("wae", " myview.jsObjectHelper or  myview.jsObjectHelper is null ");
            return;
        }
        // Each loaded resource moves the state one step: the first resource gives 1, the second
        // gives 2, and the third runs the init code, which ends at state 4.
        if (myview.jsObjectHelper.state() == 0) {
            myview.jsObjectHelper.setState(1);
        } else if (myview.jsObjectHelper.state() == 1) {
            myview.jsObjectHelper.setState(2);
        } else if (myview.jsObjectHelper.state() == 2) {
            // With loadJsOnLoading false the state stays at 2, and onPageFinished performs the
            // initialization instead.
            if (!WaeSettings.s().loadJsOnLoading) {
                Log.v("wae", "loadJsOnLoading is false, don't exec init js code , until page is loaded!");
                return;
            }
            myview.jsObjectHelper.setState(3);
            myview.jsObjectHelper.onPageInitialized();
            execInitJsCode(myview, false);
        }

    }
    public static void setOnFinish(OnFinish onFinish){
        mOnFinish = onFinish;
    }
    public void setOnPageFinish(OnFinish onPageFinish){
        this.mOnPageFinish = onPageFinish;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Both listeners fire on every page finish, including pages that ended in an error page.
        if(mOnFinish != null ){
            mOnFinish.OnFinish();
        }
        if(mOnPageFinish != null){
            mOnPageFinish.OnFinish();
        }
        WaeWebView myview=(WaeWebView)view;
        if (myview == null ||myview.jsObjectHelper == null) {
            return;
        }

        // This covers pages that loaded fewer than three resources, or where init was deferred, so
        // the init scripts run before monitors are notified.
        if (myview.jsObjectHelper.state() < 3) {//jsObjectHelper的状态小于3？
            myview.jsObjectHelper.setState(3);
            myview.jsObjectHelper.onPageInitialized();//初始化成功
            execInitJsCode(myview, false);
        }

        if (myview.isCanbeMonitored() && myview.beMonitoredList != null && !myview.beMonitoredList.isEmpty()) {
            Iterator<WaeWebView> iterator = myview.beMonitoredList.iterator();
            while (iterator.hasNext()) {
                ((iterator.next())).broadcastStatus(WaeWebView.WebViewStatus.PageFinished, url);
            }
        }

        // Focus is taken so that key events go to the page once it has loaded.
        myview.requestFocus();//获取焦点
        measureWebViewScale(view);
    }

    /**
     * Used for SSL failures; the white background stays until the next onPageStarted restores
     * backgroundColor.
     */
    public void setWhiteBackground(WebView view) {
        view.setBackgroundColor(android.graphics.Color.WHITE);
        view.invalidate();
    }

    /**
     * Restores the global default background and redraws at once.
     */
    public void setBlackBackgroud(WebView view) {
        view.setBackgroundColor(WaeSettings.defaultBackgroundColor);
        view.invalidate();
    }

    private void measureWebViewScale(WebView view) {
        Log.v("wae", "measureWebViewScale... view " + view);
        final int viewWidth = view.getWidth();
        Log.v("wae", "measureWebViewScale... viewWidth " + viewWidth);
        // A width of 0 means the view is not laid out yet, so there is nothing to measure.
        if (viewWidth == 0) {
            return;
        }
        if (view instanceof WaeWebView) {
			WaeWebView myview = (WaeWebView) view;
            // Only narrow views that fill the whole window qualify, for example a 480 px view in a
            // 480 px window. The double tap is posted 20 ms later and applied only if the scale is
            // still at least 1 by then.
            if (viewWidth < 540 && myview.activity.getWindow().getDecorView().getWidth() == viewWidth) {
                final WebView webview = view;
                myview.activity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("doDoubleTap" + webview.getScale());
                        if (webview.getScale() >= 1) {
                            WebViewZoomManager.doDoubleTap(webview);
                        }
                    }
                }, 20);
            }
		}

	}

    /**
     * These overrides only defer to the default WebViewClient behaviour.
     */
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg,
                                   Message continueMsg) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend,
                                   Message resend) {
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url,
                                       boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        Log.d("WAE", "onUnhandledKeyEvent: " + event.getKeyCode() + ":" + (event.getAction() == KeyEvent.ACTION_DOWN));
        // Enter on a view with an IME-closed listener hides the soft keyboard 50 ms later and then
        // runs the listener; returning early skips the default handling. Both key-down and key-up
        // events can arrive here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (view instanceof WaeWebView) {
                final WaeWebView v = (WaeWebView) view;
                if (v.onImeClosedListener != null) {
                    final InputMethodManager imm = (InputMethodManager) v.activity.getSystemService(Context.INPUT_METHOD_SERVICE);//强制隐藏android输入法窗口
                    Log.d("SoftInput", "SoftInput Enter in webviewclient: " + "imm.isActive():  " + imm.isActive());
                    if (imm.isActive()) {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                v.onImeClosedListener.run();
                            }
                        }, 50);
                        return;
                    }
                }
            }
        }
        super.onUnhandledKeyEvent(view, event);
    }

    /**
     * Callback with no arguments, used both by the static mOnFinish and by the per-instance
     * mOnPageFinish.
     */
    public interface OnFinish {
        public abstract void OnFinish();
    }

}
