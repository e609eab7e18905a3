/*
 * Routes the page's JavaScript dialogs to WaeDialog, using an installed custom dialog first. Each
 * JsResult is answered from the dialog's close listener, so the page's script resumes with the
 * user's choice. It also hosts one full-screen custom view at a time in the activity's root view,
 * and logs console messages only when isOutputConsoleMessage is on. destroy hides any custom view
 * before dropping the WebView.
 */
package com.prisavo.wae;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** The page's console, its alert/confirm/prompt dialogs (through WaeDialog) and its full-screen video view. */
public class WaeWebChromeClient extends WebChromeClient {
    public static boolean isOutputConsoleMessage = false;

    private WaeWebView webview;
    View mCustomView = null;
    private CustomViewCallback mCustomViewCallback = null;

    public WaeWebChromeClient(WaeWebView webview) {
        this.webview = webview;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (isOutputConsoleMessage)
            Log.d("WaeConsole", cm.message() + " -- " + cm.sourceId() + ":" + cm.lineNumber());
        // Returning true marks the message as handled whether or not it was logged.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (WaeDialog.customAlertDialog != null) {
            WaeDialog.customAlertDialog.show(view.getContext(), message, null);
            // A custom alert is given no listener, so the alert is confirmed at once and the page
            // does not wait for it to close.
            result.confirm();
            return true;
        }
        WaeDialog.alert(view.getContext(), "", message, new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(Context context, String arg) {
                result.confirm();
            }
        });
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        WaeDialog.OnCloseListener listener = new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(Context context, String arg) {
                // Only "ok" confirms; any other value, including null, cancels.
                if ("ok".equals(arg)) result.confirm();
                else result.cancel();
            }
        };
        if (WaeDialog.customConfirmDialog != null) WaeDialog.customConfirmDialog.show(view.getContext(), message, listener);
        else WaeDialog.confirm(view.getContext(), "", message, listener);
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        WaeDialog.OnCloseListener listener = new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(Context context, String arg) {
                // Any non-null text, even an empty one, confirms with that text.
                if (arg != null) result.confirm(arg);
                else result.cancel();
            }
        };
        // The custom prompt gets an empty title and no defaultValue.
        if (WaeDialog.customPromptDialog != null) WaeDialog.customPromptDialog.show(view.getContext(), "", message, listener);
        else WaeDialog.prompt(view.getContext(), "", message, defaultValue, listener);
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second full-screen request while one is showing is refused at once, by telling its
        // callback the view is hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        webview.activity.getRootView().addView(view);
    }

    @Override
    public void onHideCustomView() {
        // Returns early when nothing is shown, which lets destroy call it either way.
        if (mCustomView == null) return;
        ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        mCustomView = null;
        // The WebView is told last, after the view has left the layout and the field is cleared.
        mCustomViewCallback.onCustomViewHidden();
    }

    public void destroy() {
        onHideCustomView();
        webview = null;
    }
}
