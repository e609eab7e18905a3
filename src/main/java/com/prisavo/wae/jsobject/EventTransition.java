/*
 * Keeps the substitutions and the combination key in static fields shared by every instance. Any
 * instance's add, remove or setCombinationKey therefore changes them for the whole app, until
 * openDefaultJsKeyTransition resets them.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key substitution set by the page: a key in keysTransition is swallowed by the WebView and its substitute is sent
 * instead, held together with mCombinationKey when that is not 0.
 */
public class EventTransition extends WaeAbstractJsObject {
    /**
     * A concurrent map, since instances change it from the helper's JS thread.
     */
    public static Map<Integer, Integer> keysTransition = new ConcurrentHashMap<Integer, Integer>();
    public static int mCombinationKey = 0;

    /** Back to the default: no substitutions and no combination key (each new WebView starts so). */
    public static void openDefaultJsKeyTransition() {
        keysTransition.clear();
        mCombinationKey = 0;
    }

    @Override
    protected void init() {
    }

    public void add(int keyCode, int substitute) {
        keysTransition.put(keyCode, substitute);
    }

    public void remove(int keyCode) {
        keysTransition.remove(keyCode);
    }

    public void setCombinationKey(int keyCode) {
        mCombinationKey = keyCode;
    }
}
