/*
 * Lets a subclass be built with its view set at once or left for the helper to fill, and makes
 * init optional.
 */
package com.prisavo.wae;

/** A JS object that survives page starts (WaeWebViewClient keeps it in the pool). */
public abstract class WaePersistentJsObject extends WaeAbstractJsObject {
    public WaePersistentJsObject() {
    }

    public WaePersistentJsObject(WaeWebView view) {
        this.view = view;
    }

    @Override
    protected void init() {
    }
}
