/*
 * Builds a one-line script from the object id, the quoted event name and each argument in JSON
 * form, and runs it in the view without waiting for a result.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeWebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;

/** Sends an object's event to the page as {@code wae.onMessage(objectId, "event", args...)}. */
public class MessageManager {
    public static void sendMessage(WaeWebView view, int objectId, String event, Object... args) {
        if (view == null) return;
        // For objectId 5, "Touch" and 0, 10, 20 the script is
        // try{wae.onMessage(5,"Touch",0,10,20);}catch(e){console.log(e);}; the try/catch sends a
        // page-side error to the console.
        StringBuilder js = new StringBuilder("try{wae.onMessage(").append(objectId).append(',').append(JSONObject.quote(event));
        if (args != null) {
            for (Object arg : args) {
                // An array argument is spread one level deep into separate arguments: int[]{1,2}
                // adds ,1,2, while an array inside it becomes one JSON array.
                if (arg != null && arg.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(arg); i++) js.append(',').append(toJson(Array.get(arg, i)));
                } else {
                    js.append(',').append(toJson(arg));
                }
            }
        }
        view.execScriptLineAsync(js.append(");}catch(e){console.log(e);}").toString());
    }

    public static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof String) return JSONObject.quote((String) o);
        if (o.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(o); i++) a.put(Array.get(o, i));
            return a.toString();
        }
        // Numbers and booleans come out as their Java text, e.g. 1.5f as 1.5.
        return String.valueOf(o);
    }
}
