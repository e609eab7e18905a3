/*
 * Every instance's set writes into one static map that the static get reads from Java, so
 * translations outlive the object that set them.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.concurrent.ConcurrentHashMap;

/** Texts that Java shows (e.g. the exit question), as translated by the page with set(key, text). */
public class Internationalization extends WaeAbstractJsObject {
    private static final ConcurrentHashMap<String, String> texts = new ConcurrentHashMap<String, String>();

    @Override
    protected void init() {
    }

    public void set(String key, String text) {
        texts.put(key, text);
    }

    public static String get(String key, String defaultText) {
        String text = texts.get(key);
        // An untranslated key gives defaultText; get("exit", "Exit?") returns "Exit?" until "exit"
        // is set.
        return text == null ? defaultText : text;
    }
}
