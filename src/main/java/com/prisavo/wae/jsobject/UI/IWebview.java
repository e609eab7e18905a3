/*
 * Native overlay holding a second WaeWebView, driven from the main page through the inherited
 * IView methods plus open, exec, close and sendEvent. _create builds the child web view on the UI
 * thread, fits its settings and scale to a 1920-wide design, and gives its page two bridges:
 * parentWebview, to run script in or send events to the main view, and Webview, which is this same
 * object. Back and Escape keys and finished page loads are reported to the main page as Back and
 * PageFinish messages. destory blanks and destroys the child before IView detaches it.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.WaeWebViewClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.MalformedURLException;
import java.net.URL;

public class IWebview extends IView {

	/**
	 * Child web view, also stored as iview; null until the UI-thread part of _create runs, and
	 * again after destory.
	 */
	WaeWebView iweb = null;
	Handler handler = null;

	@Override
	protected void init(){
		super.init();
	}

	@Override
	public void _create() {
		// Returns early when a view already exists, so at most one child is built per instance.
		if (iview != null) return;
		final IWebview c = this;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler = new Handler();
				if ( view == null || view.activity == null ) return;

				iweb = new WaeWebView(view.activity) {
					@Override
					protected void init() {
						focusWhenInit = false;
						WaeSettings.s();
						// Alpha 1 out of 255 makes the default background almost fully
						// transparent; it is set before super.init runs.
						WaeSettings.defaultBackgroundColor = Color.argb(1, 0, 0, 0);
						super.init();
						getSettings().setNeedInitialFocus(false);
						getSettings().setUseWideViewPort(false);

						DisplayMetrics displayMetrics = new DisplayMetrics();
						view.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

						int originalWidth = 1920;
						int remoteWidth = displayMetrics.widthPixels;
						// Initial scale as a percentage of the 1920 design width; for example, a
						// 1280-pixel display gives 1280*100/1920 = 66 after integer division.
						setInitialScale(remoteWidth * 100 / originalWidth);

						hookJsKey();
						// Bridge for the child page: exec runs a script line in the main web view,
						// and sendEvent forwards a named event to the main page under this
						// object's id.
						addJavascriptInterface(new Object() {
							@JavascriptInterface
							public void exec(String str) {
								view.execScriptLineAsync(str);
							}

							@JavascriptInterface
							public void sendEvent(String eventName, String param) {
								MessageManager.sendMessage(view, objectId, eventName, param);
							}
						},"parentWebview");

						// The child page can also call this object's own script methods under the
						// name Webview.
						addJavascriptInterface(c, "Webview");
					}

					@Override
					public boolean dispatchKeyEvent(KeyEvent event) {
						// Only the key-down of Back and Escape is consumed and reported; the
						// matching key-up and every other key go through normal dispatch.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							final int keyCode = event.getKeyCode();
							switch (keyCode) {
								case KeyEvent.KEYCODE_BACK:
								case KeyEvent.KEYCODE_ESCAPE:
									MessageManager.sendMessage(view, objectId, "Back", event.getKeyCode());
									return true;
								default:
									break;
							}
						}
						return super.dispatchKeyEvent(event);
					}

					@Override
					protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
						Log.d("IWeb", "onFocusChanged: " +  focused + " : " + direction + " : "+  previouslyFocusedRect);
						super.onFocusChanged(focused, direction, previouslyFocusedRect);
					}
				};

				// PageFinish is sent with 0 each time the client reports a finished page load.
				iweb.waeWebViewClient.setOnPageFinish(new WaeWebViewClient.OnFinish() {
					@Override
					public void OnFinish() {
						MessageManager.sendMessage(view, objectId, "PageFinish", 0);
					}
				});
				// iview is assigned only after the child is fully built.
				iview = iweb;
			}
		});
	}

	@JavascriptInterface
	public void open(String url) {
		if (view == null || view.activity == null) return;
		final String furl = url;
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = furl;
				try {
					//complete url path
					String current_url = view.getUrl();
					Log.d("IWeb", "current url : " + current_url);

					URL u = new URL(current_url);
					URL url_1 = new URL(u,furl);
					url = url_1.toString();
				}catch (MalformedURLException e){ }

				Log.d("IWeb", "loadurl: " + url );
				iweb.loadUrl(url);
			}
		});
	}

	@Override
	public void destory() {
		Log.d("IWeb", "clean data before IView clean...");
		if (iweb != null) {
			iweb.setVisibility(View.GONE);
			iweb.loadData("", "text/plain", "UTF-8");
			iweb.destroy();
			iweb = null;
		}
		super.destory();
	}

	@Override
	@JavascriptInterface
	public void hide() {
		super.hide();
		MessageManager.sendMessage(view,objectId,"Hide",0);
	}

	@JavascriptInterface
	public void close(final int f ,final String v) {
		hide();
		MessageManager.sendMessage(view,objectId,"Close",f,v);
	}

	@JavascriptInterface
	public void exec(final String str) {
		iweb.execScriptLineAsync(str);
	}

	@JavascriptInterface
	public void sendEvent(String eventName, String param) {
		MessageManager.sendMessage(view,objectId,eventName,param);
	}

}
