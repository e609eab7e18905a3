/*
 * Each start with a message_server extra downloads the notices on a new thread, then appends them
 * on the main thread to a queue. showNext takes one notice at a time, shows it and schedules
 * itself again after the display time plus one second, guarded by the showing flag. When no
 * WaeActivity is current the queue waits; the resume callback registered in onCreate retries, and
 * onDestroy removes that callback and every pending step.
 */
package com.talmefen.service.notification;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeApplication;
import com.talmefen.service.notifiction.utils.NoticeItemInfo;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Fetches the notices from the URL in the "message_server" extra and shows them one after another
 * with DlgMarqueeNew in the current WaeActivity; while there is none they wait for one to resume.
 * The server answers a JSON array of objects with position, title, content, text_color and
 * bj_color ("#RRGGBB" or "#AARRGGBB") and bj_alpha (0..1).
 */
public class NotificationService extends Service {
    private static final String TAG = "TalmefenNotification";
    /** How long each notice stays, in ms. */
    static final long SHOW_MS = 30 * 1000;
    public static Typeface fontFace = null;

    /**
     * Created with the service on the main thread, so every posted step, and with it all access to
     * pending and showing, runs there.
     */
    final Handler handler = new Handler();
    final LinkedList<NoticeItemInfo> pending = new LinkedList<NoticeItemInfo>();
    /**
     * True from the moment a notice is shown until its timer fires, so a second start cannot open
     * a second dialog at once.
     */
    boolean showing = false;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WaeApplication app = WaeApplication.getWaeApplication();
        if (app != null) {
            // Notices waiting for an activity are shown when one resumes.
            app.resume_callback_for_notifyservice = new Runnable() {
                @Override
                public void run() {
                    showNext();
                }
            };
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which lands here
        // and fetches nothing.
        final String server = intent == null ? null : intent.getStringExtra("message_server");
        log("onStartCommand message_server: " + server);
        if (server != null && !server.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final LinkedList<NoticeItemInfo> list = fetch(server);
                    // The queue is touched only on the main thread, so the fetched list is handed
                    // over through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pending.addAll(list);
                            showNext();
                        }
                    });
                }
            }).start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        WaeApplication app = WaeApplication.getWaeApplication();
        if (app != null)
            app.resume_callback_for_notifyservice = null;
        // Drops the pending next-notice timer and any fetched list not yet queued.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    static LinkedList<NoticeItemInfo> fetch(String url) {
        LinkedList<NoticeItemInfo> list = new LinkedList<NoticeItemInfo>();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            // Any status but 200 gives an empty list, as does any exception before the loop.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log("fetch " + url + " got " + conn.getResponseCode());
                return list;
            }
            InputStream is = conn.getInputStream();
            JSONArray arr = new JSONArray(IOUtils.toString(is, "UTF-8"));
            is.close();
            conn.disconnect();
            for (int i = 0; i < arr.length(); i++) {
                // Each notice is parsed on its own: an invalid color string makes parseColor
                // throw, and only that notice is dropped.
                try {
                    JSONObject o = arr.getJSONObject(i);
                    NoticeItemInfo info = new NoticeItemInfo();
                    // Missing fields take defaults: position 3 (bottom), white text, black
                    // background at half opacity.
                    info.position = o.optInt("position", 3);
                    info.title = o.optString("title", "");
                    info.content = o.optString("content", "");
                    info.text_color = Color.parseColor(o.optString("text_color", "#FFFFFF"));
                    info.bj_color = Color.parseColor(o.optString("bj_color", "#000000"));
                    info.bj_alpha = (float) o.optDouble("bj_alpha", 0.5);
                    list.add(info);
                } catch (Exception e) {
                    log("fetch " + url + " skips notice " + i + ": " + e.getLocalizedMessage());
                }
            }
            log("fetch " + url + " got " + list.size() + " notices");
        } catch (Exception e) {
            log("fetch " + url + " failed: " + e.getLocalizedMessage());
        }
        return list;
    }

    /** Runs on the main thread; each notice gets its own DlgMarqueeNew. */
    void showNext() {
        if (showing || pending.isEmpty())
            return;
        WaeApplication app = WaeApplication.getWaeApplication();
        Activity act = app == null ? null : app.getCurrentActivity();
        // Without a current WaeActivity the notice stays queued and showing stays false, so the
        // resume callback can start it later.
        if (!(act instanceof WaeActivity))
            return;
        showing = true;
        new DlgMarqueeNew(act).popDialog(pending.poll(), SHOW_MS);
        // Waits SHOW_MS + 1000 = 31000 ms, so the next notice appears one second after this one's
        // display time ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showing = false;
                showNext();
            }
        }, SHOW_MS + 1000);
    }
}
