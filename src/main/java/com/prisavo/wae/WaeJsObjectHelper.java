/*
 * Bridges the page's iwae calls to Java objects. create loads a class by name, gives it the next
 * id, runs init and pools it. call finds the pooled object, picks a public method by name and
 * argument count, converts the JSON arguments and invokes it. destroy unpools the object and posts
 * its destory to mHandler, which this class never assigns, so the owner must set it first. create
 * and call go through runOnJsThread, which blocks the caller until the job ends and turns any
 * failure into null.
 */
package com.prisavo.wae;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The page's {@code iwae}: creates JS objects by class name under com.prisavo.wae.jsobject, calls their public
 * methods by name, and destroys them. Every call runs on {@link #jsThread}, a thread with a Looper.
 */
public class WaeJsObjectHelper {
    private static final String TAG = "WaeJsObjectHelper";
    private static final String JSOBJECT_PACKAGE = "com.prisavo.wae.jsobject.";

    public HashMap<Integer, WaeAbstractJsObject> objectPool = new HashMap<Integer, WaeAbstractJsObject>();
    public Handler mHandler;
    public Thread jsThread;
    private final Handler jsHandler;
    private final WaeWebView view;
    private int state = 0;
    /**
     * Static, so ids keep rising across every helper and page and are never reused; the first
     * object gets 1, which leaves -1 free to mean failure.
     */
    private static int maxObjectId = 0;

    public WaeJsObjectHelper(WaeWebView view) {
        this.view = view;
        HandlerThread thread = new HandlerThread("jsThread");
        thread.start();
        jsThread = thread;
        jsHandler = new Handler(thread.getLooper());
    }

    /** Creates the object {@code className} (e.g. "Net.HttpClient"); returns its objectId, or -1. */
    @JavascriptInterface
    public int create(final String className) {
        Integer id = runOnJsThread(new Callable<Integer>() {
            public Integer call() throws Exception {
                // The simple name is appended to the package prefix, so "Net.HttpClient" is looked
                // up as com.prisavo.wae.jsobject.Net.HttpClient. A missing class, a failed cast or
                // an exception in init makes runOnJsThread return null, which create turns into
                // -1.
                WaeAbstractJsObject obj = (WaeAbstractJsObject) Class.forName(JSOBJECT_PACKAGE + className).newInstance();
                obj.view = view;
                // Taken under the class lock because maxObjectId is shared by all helpers.
                synchronized (WaeJsObjectHelper.class) {
                    obj.objectId = ++maxObjectId;
                }
                // Singleton objects are bound before init, so init can already use the view.
                if (obj instanceof WaeSingletonJsObject) ((WaeSingletonJsObject) obj).setWebView(view);
                obj.init();
                // The object enters the pool only after init returns, so a failed init leaves
                // nothing that could be called.
                synchronized (objectPool) {
                    objectPool.put(obj.objectId, obj);
                }
                return obj.objectId;
            }
        });
        return id == null ? -1 : id;
    }

    /** Calls {@code method} of object {@code objectId} with the JSON array {@code args}; returns its result as text. */
    @JavascriptInterface
    public String call(int objectId, final String method, final String args) {
        // The lookup runs on the calling thread; only the reflection runs on the JS thread.
        final WaeAbstractJsObject obj;
        synchronized (objectPool) {
            obj = objectPool.get(objectId);
        }
        if (obj == null) {
            Log.e(TAG, "no object " + objectId);
            return null;
        }
        return runOnJsThread(new Callable<String>() {
            public String call() throws Exception {
                // Null or empty args both mean a call with no arguments.
                JSONArray a = new JSONArray(args == null || args.isEmpty() ? "[]" : args);
                // Candidates come in getMethods order, which includes inherited public methods
                // such as getObjectId. The first method whose name and parameter count match and
                // whose arguments convert is invoked. For example, args [3,"a"] match (int,
                // String) but skip (int, int), because "a" is no int.
                for (Method m : obj.getClass().getMethods()) {
                    if (!m.getName().equals(method) || m.getParameterTypes().length != a.length()) continue;
                    Object[] values = convert(m.getParameterTypes(), a);
                    if (values == null) continue;
                    Object r = m.invoke(obj, values);
                    // Results come back as String.valueOf text, so 5 gives "5" and true gives
                    // "true"; a void method or a null result gives null.
                    return r == null ? null : String.valueOf(r);
                }
                // When nothing matches, such as a wrong argument count, the error is logged and
                // the page gets null.
                throw new NoSuchMethodException(obj.getClass().getSimpleName() + "." + method + "/" + a.length());
            }
        });
    }

    @JavascriptInterface
    public void destroy(int objectId) {
        final WaeAbstractJsObject obj;
        synchronized (objectPool) {
            // Removed before destory is posted, so later calls with this id fail with "no object"
            // even before destory has run.
            obj = objectPool.remove(objectId);
        }
        // destory() runs on the UI thread, as it does at page starts
        if (obj != null) mHandler.post(new Runnable() {
            public void run() {
                obj.destory();
            }
        });
    }

    /**
     * Maps each JSON argument to a String, int, float, boolean or String[] parameter, boxed or
     * primitive. Any other parameter type, or a failed conversion, returns null so call tries the
     * next method. JSONArray's getters coerce, so 3.9 passed for an int becomes 3, and 5 passed
     * for a String becomes "5". A JSON null is accepted only for String.
     */
    static Object[] convert(Class<?>[] types, JSONArray a) {
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                Object v = a.isNull(i) ? null : a.get(i);
                Class<?> t = types[i];
                if (t == String.class) values[i] = v == null ? null : String.valueOf(v);
                else if (t == int.class || t == Integer.class) values[i] = a.getInt(i);
                else if (t == float.class || t == Float.class) values[i] = (float) a.getDouble(i);
                else if (t == boolean.class || t == Boolean.class) values[i] = a.getBoolean(i);
                else if (t == String[].class) {
                    JSONArray items = a.getJSONArray(i);
                    String[] s = new String[items.length()];
                    // Null items stay null; every other item is read as text.
                    for (int j = 0; j < s.length; j++) s[j] = items.isNull(j) ? null : items.getString(j);
                    values[i] = s;
                } else return null;
            }
        } catch (Exception e) {
            return null;
        }
        return values;
    }

    /**
     * Runs the job directly when already on jsThread, because waiting there on a task queued
     * behind the running job would never end. Otherwise it posts a FutureTask and blocks the
     * calling thread until the task finishes.
     */
    private <T> T runOnJsThread(Callable<T> job) {
        try {
            if (Thread.currentThread() == jsThread) return job.call();
            FutureTask<T> task = new FutureTask<T>(job);
            jsHandler.post(task);
            return task.get();
        } catch (Exception e) {
            // Through the FutureTask, a method's exception arrives as ExecutionException around
            // InvocationTargetException, so the log shows the method's own exception. Callers
            // cannot tell a failure from a null result.
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e;
            Log.e(TAG, "js call failed", cause);
            return null;
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public int state() {
        return state;
    }

    public void onPageInitialized() {
        Log.d(TAG, "page initialized: " + view.getUrl());
    }

    /**
     * Clears the pool without calling any object's destory; quitSafely lets jobs already queued
     * finish before jsThread stops.
     */
    public void destory() {
        synchronized (objectPool) {
            objectPool.clear();
        }
        ((HandlerThread) jsThread).quitSafely();
    }
}
