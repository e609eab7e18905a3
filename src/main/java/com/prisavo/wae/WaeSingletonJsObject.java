package com.prisavo.wae;

/** A JS object bound to one WebView, which the subclass learns through {@link #setWebView}. */
public abstract class WaeSingletonJsObject extends WaeAbstractJsObject {
    protected void setWebView(WaeWebView view) {
        this.view = view;
    }

    @Override
    protected void init() {
        setWebView(view);
    }
}
