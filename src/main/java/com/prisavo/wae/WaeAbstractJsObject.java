/*
 * Holds the WebView and the pool id an object is created with; subclasses must supply init, and
 * destory does nothing unless overridden.
 */
package com.prisavo.wae;

/**
 * Base of every object a page creates through {@code iwae}: the helper sets {@link #view} and {@link #objectId},
 * then calls {@link #init()}; {@link #destory()} releases it.
 */
public abstract class WaeAbstractJsObject {
    public WaeWebView view;
    public int objectId;

    public int getObjectId() {
        return objectId;
    }

    protected abstract void init();

    public void destory() {
    }
}
