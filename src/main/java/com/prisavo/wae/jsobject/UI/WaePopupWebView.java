/*
 * Looks through the direct children of the popup's layout for a WebView that can go back.
 */
package com.prisavo.wae.jsobject.UI;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Back handling for a popup page: a WebView held in the layout that is the activity's top view. */
public class WaePopupWebView {
    /** Goes back in the popup's WebView; false when it has no history, so the caller closes the popup. */
    public static boolean webViewGoBack(View topView) {
        ViewGroup group = (ViewGroup) topView;
        // Only direct children are checked; a WebView without history is skipped and the scan goes
        // on. topView must be a ViewGroup or the cast throws.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView && ((WebView) child).canGoBack()) {
                ((WebView) child).goBack();
                return true;
            }
        }
        return false;
    }
}
