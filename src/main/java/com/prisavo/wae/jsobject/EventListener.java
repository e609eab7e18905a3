/*
 * Each instance records the key codes it put into its WebView's curKeyJsMap, and removes exactly
 * those in destory. The static current field points to the newest instance, and sendKeyEvent
 * forwards a key to it through MessageManager.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;

/**
 * Keys the page listens for: addKey(keyCode) makes its WebView pass that key to the page as "Keydown"(keyCode)
 * (through WaeWebView.curKeyJsMap) instead of handling it. The last created listener receives the keys.
 */
public class EventListener extends WaeAbstractJsObject {
    private static EventListener current = null;
    private final ArrayList<Integer> keys = new ArrayList<Integer>();

    @Override
    protected void init() {
        current = this;
    }

    public void addKey(final int keyCode) {
        // Posted to the UI thread because call() runs this on the helper's JS thread, so the map
        // may not have changed yet when addKey returns.
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keys.add(keyCode);
                view.curKeyJsMap.put(keyCode, "");
            }
        });
    }

    public void removeKey(final int keyCode) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keys.remove(Integer.valueOf(keyCode));
                view.curKeyJsMap.remove(keyCode);
            }
        });
    }

    public static void sendKeyEvent(int keyCode) {
        EventListener l = current;
        if (l != null) MessageManager.sendMessage(l.view, l.objectId, "Keydown", keyCode);
    }

    @Override
    public void destory() {
        for (Integer k : keys) view.curKeyJsMap.remove(k);
        keys.clear();
        // Cleared only if this is still the newest listener, so destroying an older one leaves the
        // newest in place.
        if (current == this) current = null;
        super.destory();
    }
}
