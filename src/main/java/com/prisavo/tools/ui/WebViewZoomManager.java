/*
 * Holds one static helper that steps a WebView's zoom out by one level per call.
 */
package com.prisavo.tools.ui;

import android.webkit.WebView;

public class WebViewZoomManager {
    /**
     * What a double tap does on a zoomed-in page: zoom out one step towards the overview. The caller
     * runs again from onScaleChanged while the scale is still 1 or more, so the steps end below 1.
     */
    public static void doDoubleTap(WebView webView) {
        // The boolean result, which tells whether the zoom changed, is ignored.
        webView.zoomOut();
    }
}
