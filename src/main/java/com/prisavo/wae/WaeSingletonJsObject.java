/*
 * setWebView only stores the view in the inherited field; a subclass may override it to react to
 * the binding.
 */
package com.prisavo.wae;

/** A JS object bound to one WebView, which the subclass learns through {@link #setWebView} (called before init()). */
public abstract class WaeSingletonJsObject extends WaeAbstractJsObject {
    protected void setWebView(WaeWebView view) {
        this.view = view;
    }
}
