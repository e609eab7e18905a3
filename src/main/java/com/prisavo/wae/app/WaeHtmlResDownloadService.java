/*
 * Each start command builds a WaePackage for the config URL and runs its background update; the
 * completion Runnable stops that start id. A missing intent or URL stops it at once.
 * START_NOT_STICKY keeps a killed service from being restarted with a null intent.
 */
package com.prisavo.wae.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.prisavo.wae.pak.WaePackage;

/**
 * Downloads and unpacks the HTML resource package named by the extra ZIP_CONFIG_ADDR (a package config URL, as
 * WaePackage reads it) in the background; FOLDER_NAME_TAG tells which folder set the request is for.
 */
public class WaeHtmlResDownloadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String url = intent == null ? null : intent.getStringExtra("ZIP_CONFIG_ADDR");
        if (url == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Log.d("WaeHtmlResDownload", "update " + url + " folder tag " + intent.getIntExtra("FOLDER_NAME_TAG", 0));
        new WaePackage(this, url.replace("tva://", "http://").replace("tvas://", "https://"), url)
                .updateOnBg(new Handler(), new Runnable() {
                    public void run() {
                        stopSelf(startId);
                    }
                });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
