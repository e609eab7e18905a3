/*
 * Keeps the key codes this object has grabbed and registers itself for each one in the view's
 * rawKeyMap; the view then hands those keys to onkeydown, which forwards them to the page. grab
 * and release change the map on the UI thread, and destory drops only the entries this object
 * still owns.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;

/**
 * Grabs raw keys for the page: a grabbed key is taken before the WebView and everything else sees it
 * (WaeWebView.rawKeyMap) and reaches the page only as "Keydown"(keyCode).
 */
public class RawKey extends WaeAbstractJsObject {
    private final ArrayList<Integer> keys = new ArrayList<Integer>();

    @Override
    protected void init() {
    }

    public void grab(final int keyCode) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Grabbing the same key twice adds it twice to keys; a grab by another RawKey
                // replaces this one in the map.
                keys.add(keyCode);
                view.rawKeyMap.put(keyCode, RawKey.this);
            }
        });
    }

    public void release(final int keyCode) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer.valueOf selects the remove(Object) overload; remove(int) would drop the
                // element at index keyCode instead.
                keys.remove(Integer.valueOf(keyCode));
                // Removes the mapping only if this object still owns it, so a newer grab by
                // another object survives.
                if (view.rawKeyMap.get(keyCode) == RawKey.this) view.rawKeyMap.remove(keyCode);
            }
        });
    }

    public void onkeydown(int keyCode) {
        MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
    }

    @Override
    public void destory() {
        // Same ownership check as release, applied to every key this object grabbed.
        for (Integer k : keys) {
            if (view.rawKeyMap.get(k) == this) view.rawKeyMap.remove(k);
        }
        keys.clear();
        super.destory();
    }
}
